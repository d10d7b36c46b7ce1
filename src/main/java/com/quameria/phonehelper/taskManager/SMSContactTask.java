/*
 * Loads each SMS thread with its contact while READ_SMS is held, saves the result as SMS_CONTACT,
 * and returns the array.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.sms.SmsConversations;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * smsContact: each SMS thread with its contact (SmsConversations.getSMSContact).
 */
public class SMSContactTask extends BaseTask {

    public SMSContactTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        // The Intent carries type=read; without the permission the task returns null and saves
        // nothing.
        if (!checkPermission(Manifest.permission.READ_SMS, new Intent(ACTION_PERMISS_SMS_LOCAL).putExtra("type", "read"), "sms", "read")) {
            return null;
        }
        JSONArray contacts = new SmsConversations(context).getSMSContact();
        saveResult(SMS_CONTACT, SMS_CONTACT, ACTION_SMS_CONTACT, contacts.toString());
        return contacts;
    }
}
