package com.quameria.phonehelper.taskManager;

import android.content.Context;

import com.quameria.phonehelper.media.Photo;

import org.json.JSONArray;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * photoSet: the photos by month and day (Photo.getPhotosMonthDaySet); the array is the result object.
 */
public class PhotoSetTask extends BaseTask {

    public PhotoSetTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        JSONArray photoSet = new Photo(context).getPhotosMonthDaySet();
        saveResult(MEDIA_PHOTO_SET, MEDIA_PHOTO_SET, ACTION_PHOTO_SET, photoSet.toString());
        return photoSet;
    }
}
