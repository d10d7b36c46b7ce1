package com.quameria.phonehelper.taskManager;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task about the photos or videos of one day of the month/day set.
 */
public abstract class DaySetTask extends BaseTask {
    protected String time;
    protected long startDate;
    protected long endDate;

    public DaySetTask(Context context, String connectModel) {
        super(context, connectModel);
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
}
