/*
 * Stand-in: the phone's MediaStore provider (authority "media") for Robolectric, with the external
 * images, video, audio and video thumbnail tables and the columns that media/ reads, and the media
 * scanner's "scan_file" call, which MediaScannerConnection makes: it files the scanned file in the
 * table of its kind, or drops the rows of a file that is gone.
 */
package com.quameria.phonehelper.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps images, video, audio and video thumbnail rows in SQLite. A scan_file call updates, inserts
 * or deletes the row keyed by the file's _data path, and returns that row's content URI under
 * EXTRA_STREAM. Unlike Android's media scanner, it knows only the eight extensions in KINDS and
 * ignores other files. It reads no metadata from the file, taking datetaken from its modification
 * time, and makes no thumbnails.
 */
public class MediaProvider extends SqliteProvider {
    private static final String MEDIA_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, datetaken INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, mime_type TEXT, duration INTEGER, title TEXT, artist TEXT,"
            + " album TEXT, year INTEGER)";

    /** extension: {table, MIME type} */
    private static final Map<String, String[]> KINDS = Map.of(
            "jpg", new String[]{"images", "image/jpeg"}, "jpeg", new String[]{"images", "image/jpeg"},
            "png", new String[]{"images", "image/png"}, "gif", new String[]{"images", "image/gif"},
            "mp4", new String[]{"video", "video/mp4"}, "avi", new String[]{"video", "video/x-msvideo"},
            "mp3", new String[]{"audio", "audio/mpeg"}, "wma", new String[]{"audio", "audio/x-ms-wma"});

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE images " + MEDIA_COLUMNS);
        db.execSQL("CREATE TABLE video " + MEDIA_COLUMNS);
        db.execSQL("CREATE TABLE audio " + MEDIA_COLUMNS);
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id INTEGER, _data TEXT, kind INTEGER)");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        File file = new File(arg);
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String[] kind = KINDS.get(extension);
        if (!"scan_file".equals(method) || kind == null) {
            return out;
        }
        String[] path = {file.getPath()};
        if (!file.isFile()) {
            db.delete(kind[0], "_data = ?", path);
            return out;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName());
        values.put("_size", file.length());
        values.put("mime_type", kind[1]);
        values.put("datetaken", file.lastModified());
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        if (db.update(kind[0], values, "_data = ?", path) == 0) {
            db.insert(kind[0], null, values);
        }
        try (Cursor cursor = db.query(kind[0], new String[]{"_id"}, "_data = ?", path, null, null, null)) {
            cursor.moveToFirst();
            Uri table = Uri.parse("content://media/external/" + kind[0] + "/media");
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(table, cursor.getLong(0)));
        }
        return out;
    }

    /** content://media/external/{images,video,audio}/media and .../video/thumbnails */
    @Override
    protected String table(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return "thumbnails".equals(uri.getPathSegments().get(2)) ? kind + "_thumbnails" : kind;
    }
}
