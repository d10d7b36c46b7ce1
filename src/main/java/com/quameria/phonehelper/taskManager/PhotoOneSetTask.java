/*
 * Lists the photos taken between startDate and endDate and saves {time, data} to local storage
 * under a name built from the day and startDate, then registers a descriptor with Task.
 * DaySetTask.initTask must run first; if it has not, time is null and both dates are 0.
 */
package com.quameria.phonehelper.taskManager;

import android.content.Context;
import android.util.Log;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.media.Photo;
import com.quameria.phonehelper.utils.StorageUtil;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * photoSetOne_<day>_<start>: the photos of one day, with thumbnails.
 */
public class PhotoOneSetTask extends DaySetTask {
    private static final String TAG = PhotoOneSetTask.class.getSimpleName();
    private Photo photo;

    public PhotoOneSetTask(Context context, String connectModel) {
        super(context, connectModel);
        photo = new Photo(context);
    }

    @Override
    protected Object doTask() {
        // startDate and endDate are the earliest and latest dateTaken among the day's images, as
        // found by initTask.
        Log.i(TAG, "getPhotoSetOne: startDate:" + startDate + "  endDate:" + endDate);
        JSONObject photoObj = new JSONObject();
        try {
            photoObj.put("time", time);
            photoObj.put("data", photo.getPhotoSet(startDate, endDate, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();

        try {
            // The name joins MEDIA_PHOTO_SET_ONE, time and startDate with underscores, so sets of
            // the same day with different start dates get separate names; it must stay equal to
            // content.taskName below.
            object.put("name", MEDIA_PHOTO_SET_ONE + "_" + time + "_" + startDate);
            object.put("type", MEDIA_PHOTO_SET_ONE);
            object.put("action", ACTION_PHOTO_SET_ONE);
            object.put("time", time);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_PHOTO_SET_ONE + "_" + time + "_" + startDate;
            content.object = object;

            // The photo object is saved even if one of its puts failed, in which case it may lack
            // time or data.
            StorageUtil.saveToLocal(context, content.taskName, photoObj.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // photoObj is returned even when registration failed.
        return photoObj;
    }
}
