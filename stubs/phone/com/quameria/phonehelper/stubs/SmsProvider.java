/*
 * Stand-in: the phone's SMS provider for Robolectric, served under "sms" (messages) and "mms-sms"
 * (threads). As the real one does, it files each inserted message under the thread of its address,
 * kept in canonical_addresses, and keeps each thread's date, count and snippet; a thread left
 * without messages is dropped.
 */
package com.quameria.phonehelper.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Keeps messages, threads and canonical addresses in SQLite, and recomputes every thread's count,
 * date and snippet after each insert or delete. Unlike Android's SMS provider, it matches an
 * address to its thread only by exact text, not as a phone number. It takes no message type from
 * the URI: any box inserts with the column default, 1, unless a type is given.
 */
public class SmsProvider extends SqliteProvider {

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1,"
                + " body TEXT, creator TEXT, seen INTEGER DEFAULT 0, service_center TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
                + " message_count INTEGER DEFAULT 0, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " type INTEGER DEFAULT 0, recipient_ids TEXT)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
    }

    @Override
    protected String table(Uri uri) {
        return "mms-sms".equals(uri.getAuthority()) ? "threads" : "sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey("thread_id")) {
            values.put("thread_id", threadOf(values.getAsString("address")));
        }
        Uri inserted = super.insert(uri, values);
        updateThreads();
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = super.delete(uri, selection, selectionArgs);
        updateThreads();
        return count;
    }

    private long threadOf(String address) {
        long recipientId = idOf("SELECT _id FROM canonical_addresses WHERE address = ?", address);
        if (recipientId < 0) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            recipientId = db.insert("canonical_addresses", null, values);
        }
        long threadId = idOf("SELECT _id FROM threads WHERE recipient_ids = ?", String.valueOf(recipientId));
        if (threadId < 0) {
            ContentValues values = new ContentValues();
            values.put("recipient_ids", String.valueOf(recipientId));
            threadId = db.insert("threads", null, values);
        }
        return threadId;
    }

    private long idOf(String sql, String arg) {
        try (Cursor cursor = db.rawQuery(sql, new String[]{arg})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private void updateThreads() {
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id),"
                + " date = (SELECT MAX(date) FROM sms WHERE thread_id = threads._id),"
                + " snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1)");
        db.execSQL("DELETE FROM threads WHERE message_count = 0");
    }
}
