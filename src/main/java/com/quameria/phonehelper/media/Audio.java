/*
 * Wraps the device's MediaStore external audio table for one Context: getAllSongs and
 * getTotalCount read the MP3 and WMA rows, getFiles and getAllFiles map rows to File objects, and
 * deleteFile and delAllFile remove rows through batched provider operations. Multi-id methods take
 * a single string of ids joined by colons and split it themselves. Each method opens and closes
 * its own cursor, so the only shared state is the Context given to the constructor.
 */
package com.quameria.phonehelper.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio {
    private static final String TAG = Audio.class.getSimpleName();
    /**
     * Used by every instance method for its ContentResolver and, in getAllSongs, for formatting
     * file sizes.
     */
    private Context context;

    public Audio(Context context) {
        this.context = context;
    }

    /**
     * Returns one JSON object per MP3 or WMA row in cursor order, or an empty array when nothing
     * matches.
     */
    public JSONArray getAllSongs() {
        JSONArray songs = new JSONArray();
        // The projection order fixes the column indexes 0 to 10 read below, so adding or
        // reordering a column means renumbering every getString and getInt call.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.YEAR,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DATE_ADDED},
                MediaStore.Audio.Media.MIME_TYPE + "=? or "
                        + MediaStore.Audio.Media.MIME_TYPE + "=?",
                new String[]{"audio/mpeg", "audio/x-ms-wma"}, null);
        if (cursor.moveToFirst()) {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(2);
            // 这里设置小数位为2,不够不补0
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            // UTC keeps a local zone offset, such as a half-hour one, from shifting the minutes
            // shown for a duration.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A JSONException ends the loop early, and the array keeps the songs already added
            // before it.
            try {
                do {

                    JSONObject song = new JSONObject();
                    song.put("id", cursor.getString(0));
                    song.put("name", cursor.getString(1));
                    song.put("title", cursor.getString(2));
                    int duration = cursor.getInt(3);
                    // Example: 3,725,000 ms is at least an hour, so 3725000 / 3600000 = 1 gives
                    // "1:" and the mm:ss part gives "02:05", making "1:02:05"; 185,000 ms gives
                    // just "03:05".
                    String time = (duration >= DateUtils.HOUR_IN_MILLIS ? duration / DateUtils.HOUR_IN_MILLIS + ":" : "") + sdf.format(duration);
                    song.put("duration", duration);
                    song.put("showDuration", time);
                    song.put("singer", cursor.getString(4));
                    song.put("album", cursor.getString(5));
                    // A missing year is stored as a fixed placeholder string instead of null.
                    if (cursor.getString(6) != null) {
                        song.put("year", cursor.getString(6));
                    } else {
                        song.put("year", "未知");
                    }
                    // Only the two MIME types allowed by the query map to a type; any other value
                    // leaves the "type" key out.
                    if ("audio/mpeg".equals(cursor.getString(7).trim())) {
                        song.put("type", "mp3");
                    } else if ("audio/x-ms-wma".equals(cursor.getString(7).trim())) {
                        song.put("type", "wma");
                    }
                    // "size" holds a number when known and the placeholder string otherwise, so
                    // readers must handle both; "showSize" is only present in the known case.
                    if (cursor.getString(8) != null) {
                        String sizeStr = cursor.getString(8);
                        Long sizeLong = Long.valueOf(sizeStr);

                        song.put("size", sizeLong);
                        // 转换成带格式的字符串
                        String showSize = Formatter.formatFileSize(context, sizeLong);
                        song.put("showSize", showSize);
                    } else {
                        song.put("size", "未知");
                    }
                    if (cursor.getString(9) != null) {
                        song.put("path", cursor.getString(9));
                    }
                    // Copied as the raw column string, with no date formatting.
                    song.put("dateAdd", cursor.getString(10));
                    songs.put(song);
                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Log.i(TAG, "getAllSongs: " + songs.toString());
        } else {
            cursor.close();
        }
        return songs;
    }

    /**
     * Uses the same MIME filter as getAllSongs, so the count matches the number of rows that
     * method reads; returns 0 when the query gives no cursor.
     */
    public int getTotalCount() {
        int retVal = 0;
        Cursor mCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.MIME_TYPE + "=? or "
                        + MediaStore.Audio.Media.MIME_TYPE + "=?",
                new String[]{"audio/mpeg", "audio/x-ms-wma"}, null);
        if (mCursor != null) {
            retVal = mCursor.getCount();
            mCursor.close();
        }
        return retVal;
    }

    /**
     * Example: "12:15:30" runs three queries, one per id; ids with no row or a null path are
     * skipped, so the list can be shorter than the id count but keeps the input order.
     */
    public static List<File> getFiles(Context context, String id) {
        List<File> fileList = new ArrayList<File>();
        String[] ids = id.split(":");
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        // 根据ID查询对应的文件
        for (int i = 0; i < ids.length; i++) {
            Cursor mCursor = mContentResolver.query(uri, projection,
                    MediaStore.Files.FileColumns._ID + " =? ",
                    new String[]{ids[i]}, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    String audioPath = mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    if (audioPath != null) {
                        try {
                            File fileTemp = new File(audioPath);
                            fileList.add(fileTemp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return fileList;
    }

    /**
     * 获取系统中所有的音频文件
     */
    public static List<File> getAllFiles(Context context) {
        List<File> fileList = new ArrayList<File>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        Cursor mCursor = mContentResolver.query(uri, projection, null, null, null);
        if (mCursor.moveToFirst()) {
            do {
                String audioPath = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                if (audioPath != null) {
                    try {
                        File fileTemp = new File(audioPath);
                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } while (mCursor.moveToNext());

        }
        if (mCursor != null) {
            mCursor.close();
        }

        return fileList;
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String id) {
        // Each id becomes its own delete operation, and all of them are sent in one applyBatch
        // call.
        String[] ids = id.split(":");
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (String s : ids) {
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                    .withSelection(MediaStore.Files.FileColumns._ID + " =? ", new String[]{s})
                    .build();
            operationList.add(contentProviderOperation);
        }
        ContentProviderResult[] contentProviderResults;
        try {
            contentProviderResults = context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // applyBatch gives one result per operation sent, so this is true whenever the batch ran
        // without throwing, even if no rows matched; any exception returns false.
        if (contentProviderResults.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes every row in the external audio table by id, then clears music folders on disk and
     * recreates the Music directory.
     */
    public void delAllFile() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Unlike deleteFile, the ids come from a query of the whole table instead of a caller's
        // list.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        Log.i(TAG, "delAllFile: length:" + cursor.getCount());
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if (cursor.moveToFirst()) {
            try {
                do {
                    String id = cursor.getString(0);
                    ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                            .withSelection(MediaStore.Files.FileColumns._ID + " =? ", new String[]{id})
                            .build();
                    operationList.add(contentProviderOperation);
                } while (cursor.moveToNext());
                // Runs only after the loop has gathered every id, so all rows are deleted in one
                // batch.
                context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
        // The disk cleanup runs even when the table was empty or the batch failed.
        StorageUtil.deleteDir("Music");
        StorageUtil.delFile(new File("/storage/emulated/0/Samsung/Music"));
        String musicPath = StorageUtil.getSdcardFilePath("Music");
        File file = new File(musicPath);
        if (!file.exists()) {
            // mkdir creates only the last path level, so the parent must already exist for Music
            // to be recreated.
            file.mkdir();
        }
    }
}
