/*
 * Builds a JSON file tree in one of two shapes. With a path, or with only the system flag set, the
 * tree is saved directly as the FILESYSTEM result and returned. In every other case the whole
 * external storage tree, if it is mounted, is saved to local storage under FS_SDCARD and
 * registered in Task through a {name, type, action} descriptor, and null is returned.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.utils.FileUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * The file tree: a given path one level deep as filesystem, else the whole tree of external
 * storage as sdcard, or of the system partition as filesystem.
 */
public class FilesystemTask extends BaseTask {
    private boolean sdcard;
    private boolean system;
    private String path;
    private FileUtil fileUtil;

    public FilesystemTask(Context context, String connectModel, boolean sdcard, boolean system, String path) {
        super(context, connectModel);
        this.sdcard = sdcard;
        this.system = system;
        this.path = path;
    }

    @Override
    protected Object doTask() {
        // FileUtil is built on the first run and kept for later runs of the same task.
        if (fileUtil == null) {
            fileUtil = new FileUtil(context);
        }
        // A given path overrides both flags. With no path, only system set without sdcard picks
        // the system root; every other case, including both flags off, falls through to the
        // external storage scan.
        if (!TextUtils.isEmpty(path) || (system && !sdcard)) {
            JSONObject treeObj = new JSONObject();
            if (TextUtils.isEmpty(path)) {
                fileUtil.tree(treeObj, Environment.getRootDirectory(), 0);
            } else {
                // treeOneLevel lists only the path's direct children, while tree descends fully;
                // the path is not checked for existence here.
                fileUtil.treeOneLevel(treeObj, new File(path), 0);
            }
            saveResult(FILESYSTEM, FILESYSTEM, ACTION_FILESYSTEM, treeObj.toString());
            return treeObj;
        }
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        // When external storage is not mounted, nothing is saved or registered and the task
        // returns null.
        if (sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();//获取根目录
            JSONObject sdcardTreeObj = new JSONObject();
            fileUtil.tree(sdcardTreeObj, sdDir, 0);

            JSONObject object = new JSONObject();

            try {
                object.put("name", FS_SDCARD);
                object.put("type", FS_SDCARD);
                object.put("action", ACTION_FILESYSTEM);

                Task.TaskContent content = new Task.TaskContent();
                content.taskName = FS_SDCARD;
                content.object = object;

                // The tree is saved before the registry entry is added, so the descriptor's name
                // points to data already written.
                StorageUtil.saveToLocal(context, content.taskName, sdcardTreeObj.toString());
                Task.getInstance().add(content.taskName, content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
