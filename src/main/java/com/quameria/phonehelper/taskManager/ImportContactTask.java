/*
 * Replaces the import step so the pushed file's contacts are inserted after a WRITE_CONTACTS
 * check; ImportFileTask still builds and saves the answer, here under CONTACT_IMPORT.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.contacts.Contacts;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;

import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * Inserts the pushed contacts (Contacts.insertPhoneList).
 */
public class ImportContactTask extends ImportFileTask {

    public ImportContactTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel, data);
        resultName = CONTACT_IMPORT;
    }

    @Override
    protected boolean importFile(File file) {
        // Without the permission the import reports false and the file is not read.
        if (!checkPermission(Manifest.permission.WRITE_CONTACTS, new Intent(ACTION_PERMISS_CONTACT), "contacts", "write")) {
            return false;
        }
        String contacts = StorageUtil.readToString(file.getPath());
        // Success needs a readable file and at least one inserted contact; an unreadable file
        // gives false without calling Contacts.
        return contacts != null && new Contacts(context).insertPhoneList(contacts) > 0;
    }
}
