/*
 * Counts the items of each data module and saves the counts, together with the requesting module,
 * as the PRIVATE_DATA_SET result. SMS, contacts and call logs are counted only while their read
 * permission is held and count 0 otherwise, with no permission request. Photos, videos and songs
 * are counted without a permission check.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;

import com.quameria.phonehelper.callLog.CallLogs;
import com.quameria.phonehelper.contacts.Contacts;
import com.quameria.phonehelper.media.Audio;
import com.quameria.phonehelper.media.Photo;
import com.quameria.phonehelper.media.Video;
import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.sms.SmsConversations;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * private.data.set: how many SMS threads, contacts, call logs, photos, videos and songs there
 * are, by module; a module whose permission is missing counts 0.
 */
public class PrivateDataSetTask extends BaseTask {
    /**
     * This value is only echoed back in the answer and has no effect on what gets counted.
     */
    private String currentModule;

    public PrivateDataSetTask(Context context, String connectModel, String currentModule) {
        super(context, connectModel);
        this.currentModule = currentModule;
    }

    @Override
    protected Object doTask() {
        JSONObject counts = new JSONObject();
        try {
            counts.put("currentModule", currentModule);
            counts.put(MODULE_SMS, allowed(Manifest.permission.READ_SMS) ? new SmsConversations(context).getTotalCount() : 0);
            // Contacts and call logs are counted by loading the whole list and taking its length.
            counts.put(MODULE_CONTACT, allowed(Manifest.permission.READ_CONTACTS) ? new Contacts(context).getAllContacts().length() : 0);
            counts.put(MODULE_CALLLOG, allowed(Manifest.permission.READ_CALL_LOG) ? new CallLogs(context).getAllCallLogs().length() : 0);
            counts.put(MODULE_PHOTO, new Photo(context).getTotalCount());
            counts.put(MODULE_VIDEO, new Video(context).getTotalCount());
            counts.put(MODULE_MUSIC, new Audio(context).getTotalCount());
        } catch (JSONException e) {
            // A failed put skips the remaining counts, and whatever was already put is still
            // saved.
            e.printStackTrace();
        }
        saveResult(PRIVATE_DATA_SET, PRIVATE_DATA_SET, ACTION_PRIVATE_DATA_SET, counts.toString());
        return counts;
    }

    /**
     * Checks one permission by wrapping it in the array form that PermissionUtil takes.
     */
    private boolean allowed(String permission) {
        return PermissionUtil.hasPermission(context, new String[]{permission});
    }
}
