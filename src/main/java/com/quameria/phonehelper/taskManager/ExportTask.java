/*
 * Finds the files for the requested module, describes each as {fileName, path, size} in a JSON
 * array, and saves that array as the result. Over WiFi it then sends every listed file through
 * FileClient. Subclasses override getFiles to choose other files and reassign resultName and
 * action to rename the result.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.text.TextUtils;

import com.quameria.phonehelper.bean.FileClient;
import com.quameria.phonehelper.contacts.Contacts;
import com.quameria.phonehelper.media.Audio;
import com.quameria.phonehelper.media.Photo;
import com.quameria.phonehelper.media.Video;
import com.quameria.phonehelper.sms.SmsConversations;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * export: the files of data.currentModule, those of data.ids (':'-separated) or all: photos,
 * videos and songs by their media rows, SMS as a backup file, contacts as the contact list. The
 * answer lists them {fileName, path, size}; over WiFi each file goes to the PC through FileClient.
 */
public class ExportTask extends BaseTask {
    protected JSONObject data;
    /**
     * doTask passes resultName as both the saved name and the type; subclass constructors
     * overwrite both defaults.
     */
    protected String resultName = EXPORT;
    protected String action = ACTION_EXPORT;

    public ExportTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel);
        this.data = data;
    }

    @Override
    protected Object doTask() {
        List<File> files = getFiles();
        JSONArray fileArr = new JSONArray();
        try {
            for (File file : files) {
                JSONObject fileObj = new JSONObject();
                fileObj.put("fileName", file.getName());
                fileObj.put("path", file.getPath());
                // length() returns 0 for a missing file, so an absent file is listed with size 0
                // instead of failing.
                fileObj.put("size", file.length());
                fileArr.put(fileObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveResult(resultName, resultName, action, fileArr.toString());
        // Files are sent only after the list is saved, and only over WiFi; on other connections
        // the answer lists the files but nothing is transferred.
        if (isWifi()) {
            for (File file : files) {
                FileClient.getInstance().sendFile(file);
            }
        }
        return fileArr;
    }

    protected List<File> getFiles() {
        String ids = data.optString("ids");
        // An absent or empty ids field selects all of the module's files; otherwise the ids string
        // goes unchanged to the module's getFiles.
        boolean all = TextUtils.isEmpty(ids);
        switch (data.optString("currentModule")) {
            case MODULE_PHOTO:
                return all ? Photo.getAllFiles(context) : Photo.getFiles(context, ids);
            case MODULE_VIDEO:
                return all ? Video.getAllFiles(context) : Video.getFiles(context, ids);
            case MODULE_MUSIC:
                return all ? Audio.getAllFiles(context) : Audio.getFiles(context, ids);
            case MODULE_SMS:
                // The query runs first; the exported file is whatever StorageUtil holds under
                // SMS_BACKUP after it.
                new SmsConversations(context).startQuery(null, true);
                return Collections.singletonList(StorageUtil.getLocalFile(SmsConversations.SMS_BACKUP));
            case MODULE_CONTACT:
                // The full contact list is written to local storage under CONTACT_Export, and that
                // one file is what gets exported.
                StorageUtil.saveToLocal(context, CONTACT_Export, new Contacts(context).getAllContacts().toString());
                return Collections.singletonList(StorageUtil.getLocalFile(CONTACT_Export));
            // An unknown or missing module exports nothing: an empty array is saved and no file is
            // sent.
            default:
                return new ArrayList<>();
        }
    }
}
