package com.quameria.phonehelper.taskManager;

import android.content.Context;

import com.quameria.phonehelper.media.Video;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * videoSet: the videos by month and day (Video.getVideosMonthDaySet); the array is the result object.
 */
public class VideoSetTask extends BaseTask {

    public VideoSetTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        JSONArray videoSet = new Video(context).getVideosMonthDaySet();
        saveResult(MEDIA_VIDEO_SET, MEDIA_VIDEO_SET, ACTION_VIDEO_SET, videoSet.toString());
        return videoSet;
    }
}
