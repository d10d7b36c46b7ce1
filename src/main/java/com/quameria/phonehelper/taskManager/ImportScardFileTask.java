/*
 * Replaces the import step so the pushed file is moved into the folder named by data.path, keeping
 * its file name.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the pushed file into the folder data.path.
 */
public class ImportScardFileTask extends ImportFileTask {

    public ImportScardFileTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel, data);
    }

    @Override
    protected boolean importFile(File file) throws JSONException {
        // A missing path throws JSONException; the parent's doTask catches it and saves the answer
        // without a result key.
        return moveTo(file, new File(data.getString("path"), file.getName()));
    }
}
