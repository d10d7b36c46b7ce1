package com.quameria.phonehelper.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo or video row as media/ groups it by month and day.
 */
public class ImageItem {
    public int id;
    public String path;
    public String name;
    public long size;
    public String showSize;
    public long dateTaken;
    /** yyyyMM or yyyyMMdd of dateTaken, by the grouping that made the item */
    public String dateTakenTag;
    public String type;
    public int duration;

    public JSONObject getJsonObj() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("path", path);
            object.put("name", name);
            object.put("size", size);
            object.put("showSize", showSize);
            object.put("dateTaken", dateTaken);
            object.put("dateTakenTag", dateTakenTag);
            object.put("type", type);
            object.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return getJsonObj().toString();
    }
}
