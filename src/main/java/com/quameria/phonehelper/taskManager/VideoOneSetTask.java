/*
 * Builds the result for one day of videos. It asks Video for the videos between startDate and
 * endDate, passing the true flag that the class comment ties to thumbnails, and wraps them with
 * time. It writes that text as the result file named videoSetOne_<day>_<start> and registers a
 * task entry under the same name in the shared Task store.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.util.Log;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.media.Video;
import com.quameria.phonehelper.utils.StorageUtil;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * videoSetOne_<day>_<start>: the videos of one day, with thumbnails.
 */
public class VideoOneSetTask extends DaySetTask {
    private static final String TAG = VideoOneSetTask.class.getSimpleName();
    private Video video;

    public VideoOneSetTask(Context context, String connectModel) {
        super(context, connectModel);
        video = new Video(context);
    }

    @Override
    protected Object doTask() {
        Log.i(TAG, "getVideoSetOne: startDate:" + startDate + "  endDate:" + endDate);
        JSONObject videoObj = new JSONObject();
        try {
            videoObj.put("time", time);
            videoObj.put("data", video.getVideoSet(startDate, endDate, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();

        try {
            // The name here and taskName below are built the same way, and both the saved file and
            // the Task entry are keyed by that one string.
            object.put("name", MEDIA_VIDEO_SET_ONE + "_" + time + "_" + startDate);
            object.put("type", MEDIA_VIDEO_SET_ONE);
            object.put("action", ACTION_VIDEO_SET_ONE);
            object.put("time", time);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_VIDEO_SET_ONE + "_" + time + "_" + startDate;
            content.object = object;

            // The file is written before the entry is added. If a put above throws, both steps are
            // skipped, though videoObj is still returned.
            StorageUtil.saveToLocal(context, content.taskName, videoObj.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoObj;
    }
}
