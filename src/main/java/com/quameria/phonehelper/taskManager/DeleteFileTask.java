/*
 * Deletes the file or folder named by data.path and saves {path, result} as the deleteFile result,
 * where result is the value FileUtil.delete returns.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;

import com.quameria.phonehelper.service.FileService;
import com.quameria.phonehelper.utils.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * deleteFile: deletes the file or folder at data.path (FileUtil.delete, with FileService's media
 * scanner); the answer says whether it was.
 */
public class DeleteFileTask extends BaseTask {
    private JSONObject data;

    public DeleteFileTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel);
        this.data = data;
    }

    @Override
    protected Object doTask() {
        // A missing path yields optString's default instead of throwing, so the delete still runs.
        String path = data.optString("path");
        JSONObject result = new JSONObject();
        try {
            result.put("path", path);
            // The cast needs context to be a FileService; any other Context throws
            // ClassCastException, which the JSONException catch does not stop.
            result.put("result", FileUtil.delete(((FileService) context).getMediaScanner(), path));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The answer is saved even if a put failed, so it may lack keys.
        saveResult("deleteFile", "deleteFile", ACTION_DELETE_FILE, result.toString());
        return result;
    }
}
