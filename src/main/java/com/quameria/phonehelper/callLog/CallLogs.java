/*
 * Reads, inserts and deletes rows of the system call log through the ContentResolver.
 * getAllCallLogs and insertCallLogs share one JSON shape, so an exported array can be fed back in,
 * and the id is dropped on insert. Deletes take ':'-joined ids or clear the whole log, and each
 * write method returns the row count the provider reports.
 */
package com.quameria.phonehelper.callLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's call log as {"id","number","name","type","date","duration"} objects, newest first.
 */
public class CallLogs {
    private Context context;

    public CallLogs(Context context) {
        this.context = context;
    }

    public JSONArray getAllCallLogs() {
        JSONArray array = new JSONArray();
        // The projection order fixes the column indexes 0 to 5 read below; the sort puts the
        // newest call first.
        Cursor cursor = context.getContentResolver().query(Calls.CONTENT_URI,
                new String[]{Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE, Calls.DURATION},
                null, null, Calls.DATE + " DESC");
        // A null cursor from the provider gives an empty array rather than an error.
        if (cursor == null) {
            return array;
        }
        try {
            while (cursor.moveToNext()) {
                JSONObject callLog = new JSONObject();
                callLog.put("id", cursor.getString(0));
                callLog.put("number", cursor.getString(1));
                callLog.put("name", cursor.getString(2));
                callLog.put("type", cursor.getInt(3));
                callLog.put("date", cursor.getLong(4));
                callLog.put("duration", cursor.getLong(5));
                array.put(callLog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return array;
    }

    /**
     * ids: ':'-separated call log ids. Returns the number deleted.
     */
    public int delCallogs(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return 0;
        }
        int count = 0;
        // "12:15" gives two deletes, _ID=12 and _ID=15, and the counts are summed; an empty piece
        // such as the one in "12::15" matches no row and adds 0.
        for (String id : ids.split(":")) {
            count += context.getContentResolver().delete(Calls.CONTENT_URI, Calls._ID + "=?", new String[]{id});
        }
        return count;
    }

    /**
     * Inserts each call of a JSON array shaped as getAllCallLogs gives it; an id in it is ignored.
     * Returns the number inserted.
     */
    public int insertCallLogs(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ContentValues[] values = new ContentValues[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject callLog = array.getJSONObject(i);
                values[i] = new ContentValues();
                values[i].put(Calls.NUMBER, callLog.optString("number"));
                // The name stays null when it is absent. A missing number becomes "", and missing
                // type, date or duration become 0.
                values[i].put(Calls.CACHED_NAME, callLog.optString("name", null));
                values[i].put(Calls.TYPE, callLog.optInt("type"));
                values[i].put(Calls.DATE, callLog.optLong("date"));
                values[i].put(Calls.DURATION, callLog.optLong("duration"));
            }
            // Returns the provider's insert count. Any exception, including malformed JSON or a
            // refused write, returns 0, and nothing is inserted if parsing fails.
            return context.getContentResolver().bulkInsert(Calls.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delAllCallogs() {
        // A null selection deletes every call log row; the result is the number removed.
        return context.getContentResolver().delete(Calls.CONTENT_URI, null, null);
    }
}
