/*
 * Loads the messages of the SMS thread set by initTask while READ_SMS is held and saves them under
 * a name that ends with that thread id. initTask must be called before the task runs.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.sms.SmsConversations;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * smsSessionSetOne<threadId>: the messages of one SMS thread, oldest first.
 */
public class SMSSessionSetOneTask extends BaseTask {
    private String threadId;

    public SMSSessionSetOneTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    /**
     * Without this call threadId stays null, and null goes both to the query and into the saved
     * name.
     */
    public void initTask(String threadId) {
        this.threadId = threadId;
    }

    @Override
    protected Object doTask() {
        if (!checkPermission(Manifest.permission.READ_SMS, new Intent(ACTION_PERMISS_SMS_LOCAL).putExtra("type", "read"), "sms", "read")) {
            return null;
        }
        JSONArray messages = new SmsConversations(context).getSMSSessionSetOne(threadId);
        // The name is SMS_SESSION_SET_ONE with the id appended directly, so id 7 adds "7"; the
        // type stays plain SMS_SESSION_SET_ONE, so every thread shares one type.
        saveResult(SMS_SESSION_SET_ONE + threadId, SMS_SESSION_SET_ONE, ACTION_SMS_ONE_SESSION, messages.toString());
        return messages;
    }
}
