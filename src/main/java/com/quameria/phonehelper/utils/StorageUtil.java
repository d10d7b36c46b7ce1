package com.quameria.phonehelper.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files under external storage: the result files in phonehelper/ that the PC reads, the files
 * pushed there to import, and the storage sizes.
 */
public class StorageUtil {
    private static final String TAG = StorageUtil.class.getSimpleName();
    public static final String LOCAL_DIR = "phonehelper";
    private static final String SP_NAME = "phonehelper";

    /**
     * The path of the given relative path under external storage.
     */
    public static String getSdcardFilePath(String path) {
        return new File(Environment.getExternalStorageDirectory(), path).getPath();
    }

    /**
     * The result file of the given name: phonehelper/name under external storage.
     */
    public static File getLocalFile(String name) {
        return new File(getSdcardFilePath(LOCAL_DIR), name);
    }

    /**
     * Where a file to import is pushed: phonehelper/type/fileName under external storage.
     */
    public static File getImportFile(JSONObject data) throws JSONException {
        return new File(getSdcardFilePath(LOCAL_DIR + "/" + data.getString("type")), data.getString("fileName"));
    }

    /**
     * Writes text as the result file of the given name, replacing what was there.
     */
    public static boolean saveToLocal(Context context, String name, String text) {
        File file = getLocalFile(name);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveToLocal: " + name, e);
            return false;
        }
    }

    public static void saveToSP(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }

    /**
     * The text of the file at path, or null when it can't be read.
     */
    public static String readToString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readToString: " + path, e);
            return null;
        }
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static boolean delFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Deletes the directory at the given path under external storage.
     */
    public static boolean deleteDir(String path) {
        return delFile(new File(getSdcardFilePath(path)));
    }

    /**
     * Total and available bytes of external storage, or an empty list when it isn't mounted.
     */
    public static List<Long> readSDCard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new ArrayList<>();
        }
        return readSizes(Environment.getExternalStorageDirectory());
    }

    /**
     * Total and available bytes of the system partition.
     */
    public static List<Long> readSystem() {
        return readSizes(Environment.getRootDirectory());
    }

    private static List<Long> readSizes(File dir) {
        StatFs statFs = new StatFs(dir.getPath());
        List<Long> sizes = new ArrayList<>();
        sizes.add(statFs.getTotalBytes());
        sizes.add(statFs.getAvailableBytes());
        return sizes;
    }
}
