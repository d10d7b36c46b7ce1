/*
 * Replaces the import step so SMS are restored from the pushed backup file; the answer is saved
 * under SMS_IMPORT.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;

import com.quameria.phonehelper.sms.SmsConversations;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;

import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * Restores the pushed SMS backup (SmsConversations.restoreSms).
 */
public class ImportSMSTask extends ImportFileTask {

    public ImportSMSTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel, data);
        resultName = SMS_IMPORT;
    }

    @Override
    protected boolean importFile(File file) {
        String backup = StorageUtil.readToString(file.getPath());
        // Only an unreadable file counts as a failure; restoreSms's outcome is not checked, so any
        // readable file reports true.
        if (backup == null) {
            return false;
        }
        new SmsConversations(context).restoreSms(backup);
        return true;
    }
}
