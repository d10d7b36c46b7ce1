/*
 * Limits the export to the single file at data.path and reuses ExportTask's listing, saving and
 * WiFi sending under EXPORT_FILE and ACTION_EXPORT_FILE.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * exportFile: the file at data.path, as ExportTask answers and sends files.
 */
public class ExportFileTask extends ExportTask {

    public ExportFileTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel, data);
        // These assignments run after super and replace ExportTask's defaults before doTask reads
        // them.
        resultName = EXPORT_FILE;
        action = ACTION_EXPORT_FILE;
    }

    @Override
    protected List<File> getFiles() {
        List<File> files = new ArrayList<>();
        File file = new File(data.optString("path"));
        // A directory or a missing path gives an empty list, so the saved answer is an empty array
        // and nothing is sent.
        if (file.isFile()) {
            files.add(file);
        }
        return files;
    }
}
