package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.util.Log;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.media.Video;
import com.quameria.phonehelper.utils.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * videoSetOne_<day>_<start>: the videos of one day, with thumbnails.
 */
public class VideoOneSetTask extends BaseTask {
    private static final String TAG = VideoOneSetTask.class.getSimpleName();
    private Video video;
    private String time;
    private long startDate;
    private long endDate;

    public VideoOneSetTask(Context context, String connectModel) {
        super(context, connectModel);
        video = new Video(context);
    }

    /**
     * day: {time: yyyyMMdd, images: [...]} from the month/day set; the task asks for the time
     * span of its images.
     */
    public void initTask(JSONObject day) throws JSONException {
        time = day.getString("time");
        JSONArray images = day.getJSONArray("images");
        startDate = Long.MAX_VALUE;
        endDate = Long.MIN_VALUE;
        for (int i = 0; i < images.length(); i++) {
            long dateTaken = images.getJSONObject(i).getLong("dateTaken");
            startDate = Math.min(startDate, dateTaken);
            endDate = Math.max(endDate, dateTaken);
        }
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
            object.put("name", MEDIA_VIDEO_SET_ONE + "_" + time + "_" + startDate);
            object.put("type", MEDIA_VIDEO_SET_ONE);
            object.put("action", ACTION_VIDEO_SET_ONE);
            object.put("time", time);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_VIDEO_SET_ONE + "_" + time + "_" + startDate;
            content.object = object;

            StorageUtil.saveToLocal(context, content.taskName, videoObj.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoObj;
    }
}
