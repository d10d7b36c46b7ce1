/*
 * Loads the SMS threads while READ_SMS is held, saves them as the SMS_SESSION_SET result, and
 * returns the array.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.sms.SmsConversations;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * smsSessionSet: the SMS threads (SmsConversations.getSMSSessionSet).
 */
public class SMSSessionSetTask extends BaseTask {

    public SMSSessionSetTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        // Without the permission, checkPermission gets the read Intent and the task returns null
        // before any query.
        if (!checkPermission(Manifest.permission.READ_SMS, new Intent(ACTION_PERMISS_SMS_LOCAL).putExtra("type", "read"), "sms", "read")) {
            return null;
        }
        // The threads are read again on each run and replace the saved result.
        JSONArray sessions = new SmsConversations(context).getSMSSessionSet();
        saveResult(SMS_SESSION_SET, SMS_SESSION_SET, ACTION_SMS_SESSION, sessions.toString());
        return sessions;
    }
}
