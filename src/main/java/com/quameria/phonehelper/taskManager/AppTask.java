/*
 * Lists the installed packages and keeps those without FLAG_SYSTEM, recording name, package,
 * version, APK path, APK size and modification time for each. The array is saved as the APPS_INFO
 * file and {type, name} is queued with Task, which adds the file's text when it sends. The same
 * array is returned to the finish listener. The object carries no "action", unlike what saveResult
 * builds.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * appsInfo: the installed packages that aren't system ones.
 */
public class AppTask extends BaseTask {

    public AppTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        PackageManager pm = context.getPackageManager();
        JSONArray jsonArray = new JSONArray();
        new Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LAUNCHER");
        // With flags 0, each PackageInfo carries only its basic fields, which is all that is read
        // here.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            JSONObject tmpInfo = new JSONObject();
            try {
                tmpInfo.put("appName", packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                tmpInfo.put("packageName", packageInfo.applicationInfo.packageName);
                tmpInfo.put("versionName", packageInfo.versionName);
                tmpInfo.put("versionCode", packageInfo.versionCode);
                tmpInfo.put("sourceDir", packageInfo.applicationInfo.sourceDir);
                String dir = packageInfo.applicationInfo.publicSourceDir;
                // File.length gives 0 for a path it can't read, and the int cast wraps for files
                // larger than Integer.MAX_VALUE bytes.
                int size = (int) new File(dir).length();
                // The modification time is written as GMT text; an unreadable file has
                // lastModified 0, which gives the epoch.
                String date = new Date(new File(dir).lastModified()).toGMTString();
                tmpInfo.put("size", size);
                tmpInfo.put("date", date);

                // The object is built for every package, but only non-system ones are kept;
                // updated system apps still carry FLAG_SYSTEM and are left out.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    jsonArray.put(tmpInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject object = new JSONObject();

        try {
            object.put("type", "appsInfo");
            object.put("name", "appsInfo");

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = APPS_INFO;
            content.object = object;

            // The file is written before add, because sendQueued reads it and may do so at once if
            // a PC is connected.
            StorageUtil.saveToLocal(context, content.taskName, jsonArray.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The array is returned even if the save or the queueing failed.
        return jsonArray;
    }
}
