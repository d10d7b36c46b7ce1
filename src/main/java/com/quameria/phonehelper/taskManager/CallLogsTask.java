/*
 * Reads the call log only while READ_CALL_LOG is held, saves it as the callLogs result through
 * saveResult, and returns the same array as the task's result.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.callLog.CallLogs;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * callLogs: the call log, newest first.
 */
public class CallLogsTask extends BaseTask {

    public CallLogsTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        // Without the permission, the Intent and labels go to checkPermission and the task returns
        // null, having read and saved nothing.
        if (!checkPermission(Manifest.permission.READ_CALL_LOG, new Intent(ACTION_PERMISS_CALL_LOCAL), "calllogs", "read")) {
            return null;
        }
        JSONArray callLogs = new CallLogs(context).getAllCallLogs();
        saveResult("callLogs", "callLogs", ACTION_CALL_LOG, callLogs.toString());
        return callLogs;
    }
}
