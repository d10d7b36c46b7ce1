package com.quameria.phonehelper.bean;

import android.content.Context;

import com.quameria.phonehelper.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outbox of results for the PC. Each result goes out over MessageClient as its object plus
 * "data", the text of its saved file; what is added while no PC is connected waits for one.
 */
public class Task {
    private static Task instance;
    private Context context;
    private final List<TaskContent> queue = new ArrayList<>();

    public static synchronized Task getInstance() {
        if (instance == null) {
            instance = new Task();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    public synchronized void add(String name, TaskContent content) {
        queue.add(content);
        sendQueued();
    }

    /**
     * Sends what is queued, in order, while MessageClient is connected.
     */
    public synchronized void sendQueued() {
        while (!queue.isEmpty() && MessageClient.getInstance().isConnected()) {
            TaskContent content = queue.remove(0);
            try {
                JSONObject message = new JSONObject(content.object.toString());
                message.put("data", StorageUtil.readToString(StorageUtil.getLocalFile(content.taskName).getPath()));
                MessageClient.getInstance().send(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void clear() {
        queue.clear();
    }

    public static class TaskContent {
        /** the name of the result file */
        public String taskName;
        /** {name, type, action, ...}: what the PC is told of the result */
        public JSONObject object;
    }
}
