package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.content.Intent;

import com.quameria.phonehelper.bean.MessageClient;
import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.service.FileService;
import com.quameria.phonehelper.utils.StorageUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every task holds. run() does the task's work, which saves its result and hands it to
 * bean.Task, then gives the result object to the finish listener.
 */
public abstract class BaseTask implements Runnable {

    public interface TaskFinishListener {
        void onFinish(Object object);
    }

    protected Context context;
    protected String connectModel;
    private TaskManager.TaskType taskType = TaskManager.TaskType.NEED_RESPONSE;
    private int priority = Priority.MODULE_INFO;
    private TaskFinishListener taskFinishListener;
    long sequence;

    public BaseTask(Context context, String connectModel) {
        this.context = context;
        this.connectModel = connectModel;
    }

    /**
     * Does the task; returns its result object.
     */
    protected abstract Object doTask();

    @Override
    public void run() {
        Object result = doTask();
        if (taskFinishListener != null) {
            taskFinishListener.onFinish(result);
        }
    }

    public void setTaskFinishListener(TaskFinishListener taskFinishListener) {
        this.taskFinishListener = taskFinishListener;
    }

    public TaskManager.TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskManager.TaskType taskType) {
        this.taskType = taskType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setConnectModel(String connectModel) {
        this.connectModel = connectModel;
    }

    protected boolean isWifi() {
        return connectModel != null && connectModel.startsWith("WIFI");
    }

    /**
     * Saves text as the result file name and hands {name, type, action} to bean.Task.
     */
    protected void saveResult(String name, String type, String action, String text) {
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("type", type);
            object.put("action", action);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = name;
            content.object = object;

            StorageUtil.saveToLocal(context, content.taskName, text);
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the intent, by default action.permiss, for the activity to ask for permissions.
     */
    protected void requestPermiss(Intent intent) {
        if (intent == null) {
            intent = new Intent(FileService.ACTION_ACTIVITY_PERMISS);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Whether the permission is granted. If not, broadcasts localIntent for the activity to ask for
     * it and tells the PC {type: requirePermiss, name, permiss}.
     */
    protected boolean checkPermission(String permission, Intent localIntent, String name, String permiss) {
        if (PermissionUtil.hasPermission(context, new String[]{permission})) {
            return true;
        }
        requestPermiss(localIntent);
        try {
            JSONObject object = new JSONObject();
            object.put("type", "requirePermiss");
            object.put("name", name);
            object.put("permiss", permiss);
            MessageClient.getInstance().send(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
