/*
 * Lists every song while WRITE_EXTERNAL_STORAGE is held, saves the array to local storage under
 * MEDIA_MUSIC, and registers a {name, type, action} descriptor with Task. Without the permission
 * it saves nothing and requests nothing. It returns null in both cases.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.media.Audio;
import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * music: every song (Audio.getAllSongs).
 */
public class MusicTask extends BaseTask {
    private static final String TAG = MusicTask.class.getSimpleName();
    private Audio audio;

    public MusicTask(Context context, String connectModel) {
        super(context, connectModel);
        // One Audio is created per task, in the constructor, and reused on each run.
        audio = new Audio(context);
    }

    @Override
    protected Object doTask() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean isAllow = PermissionUtil.hasPermission(context, permissions);
        Log.i(TAG, "run: isAllow: " + isAllow);

        if (isAllow) {
            JSONArray musics = audio.getAllSongs();
            JSONObject object = new JSONObject();
            try {
                object.put("name", MEDIA_MUSIC);
                object.put("type", MEDIA_MUSIC);
                object.put("action", ACTION_MUSIC);

                Task.TaskContent content = new Task.TaskContent();
                content.taskName = MEDIA_MUSIC;
                content.object = object;

                // The songs are saved before the registry entry is added, so the descriptor points
                // to data already written.
                StorageUtil.saveToLocal(context, content.taskName, musics.toString());
                Task.getInstance().add(content.taskName, content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The songs reach readers only through the saved file and the registry.
        return null;
    }
}
