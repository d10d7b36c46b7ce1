package com.quameria.phonehelper.taskManager;

import android.content.Context;

import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * Imports the file pushed to StorageUtil.getImportFile(data): a photo, song or video
 * (data.currentModule) is moved into Pictures, Music or Movies. The answer says whether it was.
 * The folder of the pushed file, phonehelper/type, goes once empty.
 */
public class ImportFileTask extends BaseTask {
    protected JSONObject data;
    protected String resultName = "import";

    public ImportFileTask(Context context, String connectModel, JSONObject data) {
        super(context, connectModel);
        this.data = data;
    }

    @Override
    protected Object doTask() {
        JSONObject result = new JSONObject();
        try {
            File file = StorageUtil.getImportFile(data);
            result.put("fileName", file.getName());
            result.put("currentModule", data.optString("currentModule"));
            result.put("result", file.isFile() && importFile(file));
            // the emptied folder goes, so it can't stand in the way of a result of the same name
            file.getParentFile().delete();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveResult(resultName, resultName, ACTION_IMPORT, result.toString());
        return result;
    }

    /**
     * Imports the pushed file; whether it was.
     */
    protected boolean importFile(File file) throws JSONException {
        String module = data.getString("currentModule");
        String dir = MODULE_PHOTO.equals(module) ? "Pictures"
                : MODULE_MUSIC.equals(module) ? "Music"
                : MODULE_VIDEO.equals(module) ? "Movies" : null;
        return dir != null && moveTo(file, new File(StorageUtil.getSdcardFilePath(dir), file.getName()));
    }

    protected boolean moveTo(File file, File target) {
        try {
            target.getParentFile().mkdirs();
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
