/*
 * Backs up, restores and lists SMS threads and messages by querying the content resolver and
 * turning cursor rows into org.json arrays. For a backup, startQuery with isBackUp true reads
 * every message newest first, and handleBackUp turns each row into an object of string fields,
 * using getCursorInfo so that null columns become empty strings; the array text is then stored
 * under SMS_BACKUP. A restore goes the other way: getInsertValue maps the same JSON keys back onto
 * columns, restoreSms inserts row by row after a duplicate check, and restoreSmsThread
 * bulk-inserts with no check. The thread listings query the threads URI with a simple=true
 * parameter, and getSMSContact also resolves recipient ids through canonical_addresses and a
 * contacts phone lookup. The only state the methods share is the Context given to the constructor.
 */
package com.quameria.phonehelper.sms;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.quameria.phonehelper.utils.CommonUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信会话处理 包括短信备份，恢复等
 **/

public class SmsConversations {

    /**
     * Tokens that QueryHandler.onQueryComplete compares against to pick a handler: 0 for all
     * threads, 1 for one thread, 2 for a full backup.
     */
    private static final int BACKUP = 2;
    private static final int ONE_SESSION = 1;
    private static final int SESSIONS = 0;
    /**
     * Key under which startQuery stores the backup text, both locally and through
     * StorageUtil.saveToSP; it is public so other classes can use the same key to read the backup.
     */
    public static final String SMS_BACKUP = "smsBackup";
    private static final String YYYY_MM_DD_FORMAT = "yyyyMMdd";
    private static final String TAG = SmsConversations.class.getSimpleName();
    /**
     * Every resolver query and every StorageUtil call in this class goes through this context.
     */
    private Context context;

    public SmsConversations(Context context) {
        this.context = context;
    }

    /**
     * Restores a JSON array produced by the backup path. A message is inserted only when no row
     * with the backup's address, date, type and body already exists, so running the restore twice
     * does not duplicate those rows.
     */
    public void restoreSms(String backupSmsStr) {
        // The column names all come from the SmsConstant singleton, so the duplicate check and the
        // insert use the same names that the backup path used when it built the JSON.
        SmsConstant constant = SmsConstant.getInstance();

        Cursor cursor = null;
        try {
            // The whole string must parse as one JSON array. A parse error, or a missing key in
            // any element, jumps to the catch block, so later elements are not restored while rows
            // already inserted stay.
            JSONArray array = new JSONArray(backupSmsStr);
            ContentResolver resolver = context.getContentResolver();
            System.out.println("array = " + array.length());
            Uri smsUri = constant.SMS_CONTENT_URI;
            // These counters feed only the log lines after the loop; after two runs of the same
            // backup of N messages, the second run prints skip = N and insert = 0.
            int skip = 0;
            int insert = 0;
            for (int i = 0; i < array.length(); ++i) {
                JSONObject tmp = array.getJSONObject(i);
                // The _id is read only for logging, but getString still throws JSONException if
                // the key is absent, which aborts the rest of the restore.
                String id = tmp.getString("_id");
                // Placeholders keep quotes or other SQL characters in a message body as plain
                // argument values. A row counts as a duplicate only if all four columns match
                // exactly.
                String selection = constant.SMS_ADDRESS + "=? AND " + constant.SMS_DATE + "=? AND "
                        + constant.SMS_TYPE + "=? AND " + constant.SMS_BODY + "=?";
                String[] selectionArgs = {tmp.getString("address"), tmp.getString("date"),
                        tmp.getString("type"), tmp.getString("body")};
                // The cursor is reassigned on every element and closed a few lines below. The
                // finally block only handles a cursor left open when an exception is thrown
                // between this query and that close.
                cursor = resolver.query(smsUri, null, selection, selectionArgs, null);
                // If the query returns null, the element is neither inserted nor counted as
                // skipped.
                if (null != cursor) {
                    // The count is taken before the cursor is closed, so the insert decision below
                    // never touches a closed cursor.
                    boolean isEmpty = cursor.getCount() == 0;
                    System.out.println("id = " + id + " - " + cursor.getCount());
                    cursor.close();
                    if (isEmpty) {
                        // getInsertValue can throw for a missing field. That happens after the
                        // duplicate query, and it ends the loop through the outer catch.
                        ContentValues values = getInsertValue(tmp, constant);
                        resolver.insert(smsUri, values);
                        System.out.println("insert");
                        ++insert;
                    } else {
                        ++skip;
                    }
                }
            }
            System.out.println("skip = " + skip);
            System.out.println("insert = " + insert);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }


    /**
     * Converts every element before making a single bulkInsert, with no duplicate check, so
     * running it twice on the same JSON inserts the rows twice. If any element lacks a required
     * key, JSONException is thrown before bulkInsert and this call inserts nothing.
     */
    public void restoreSmsThread(String json) {
        Log.i(TAG, "restoreSmsThread: json:" + json);

        SmsConstant constant = SmsConstant.getInstance();
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri smsUri = constant.SMS_CONTENT_URI;
            JSONArray array = new JSONArray(json);
            // One slot per element. Every slot is filled before bulkInsert because any failure
            // leaves the loop through the exception.
            ContentValues[] values = new ContentValues[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                values[i] = getInsertValue(object, constant);
            }
            // All rows go to the provider in one call instead of one insert per message as in
            // restoreSms.
            resolver.bulkInsert(smsUri, values);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every one of the eleven keys read here, including threadId, must exist or getString throws
     * JSONException, which each caller catches. The keys are the ones written by handleBackUp and
     * getSMSSessionSetOneBackup, so their output can be passed straight to either restore method.
     */
    private ContentValues getInsertValue(JSONObject tmp, SmsConstant constant) throws JSONException {
        String address = tmp.getString("address");
        String date = tmp.getString("date");
        String dateSent = tmp.getString("dateSent");
        String read = tmp.getString("read");
        String status = tmp.getString("status");
        String type = tmp.getString("type");
        String body = tmp.getString("body");
        String creator = tmp.getString("creator");
        String threadId = tmp.getString("threadId");
        String seen = tmp.getString("seen");
        String serviceCenter = tmp.getString("serviceCenter");

        ContentValues values = new ContentValues();
        values.put(constant.SMS_ADDRESS, address);
        values.put(constant.SMS_DATE, date);
        values.put(constant.SMS_DATE_SENT, dateSent);
        values.put(constant.SMS_READ, read);
        values.put(constant.SMS_STATUS, status);
        values.put(constant.SMS_TYPE, type);
        values.put(constant.SMS_BODY, body);
        values.put(constant.SMS_CREATOR, creator);
        values.put(constant.SMS_SEEN, seen);
        values.put(constant.SMS_SERVICE_CENTER, serviceCenter);
        return values;
    }

    /**
     * Runs synchronously on the calling thread and picks one of three paths. With isBackUp true it
     * backs up every message. Otherwise a non-empty thread_id stores that thread's messages
     * through handleOneSession, and an empty or null one stores the thread list through
     * handleSessions. For example, startQuery("12", false) queries thread_id = 12 and saves under
     * "smsSessionSetOne12".
     */
    public void startQuery(String thread_id, boolean isBackUp) {
        SmsConstant constant = SmsConstant.getInstance();

        // This branch runs when isBackUp is false, which is the thread-listing path, not the
        // backup.
        if (!isBackUp) { // 备份短信会话
            // 备份短信某一个会话
            if (!TextUtils.isEmpty(thread_id)) {
                Uri uri = constant.SMS_CONTENT_URI;
                // 查询的字段
                String[] projection = new String[]{constant.Threads_ID,
                        constant.SMS_ADDRESS,
                        constant.SMS_PERSON,
                        constant.SMS_BODY,
                        constant.SMS_DATE,
                        constant.SMS_TYPE
                };
                Log.i(TAG, "startQuery: thread_id:" + thread_id);
                // The thread id is bound as a placeholder argument. Sorting on date ascending puts
                // the oldest message of the thread first.
                Cursor cursor = context.getContentResolver().query(uri, projection, constant.SMS_THREAD_ID + "=?", new String[]{thread_id}, " date");
                handleOneSession(thread_id, cursor);

                // 查询全部短信会话
            } else {
                // 构建一个URI
                Uri sAllThreadsUri = constant.Threads_CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
                // 查询的字段
                String[] ALL_THREADS_PROJECTION = {
                        constant.Threads_ID,
                        constant.Threads_DATE,
                        constant.Threads_MESSAGE_COUNT,
                        constant.Threads_SNIPPET,
                        constant.Threads_SNIPPET_CHARSET,
                        constant.Threads_TYPE,
                        constant.Threads_RECIPIENT_IDS
                };
                // The threads URI carries simple=true, the same form used by getSMSSessionSet,
                // getSMSContact and getTotalCount, and newest threads come first.
                Cursor cursor = context.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, " date DESC");
                handleSessions(cursor);
            }
            // 备份短信
        } else {
            // The backup reads from the same message URI that restoreSms and restoreSmsThread
            // write to.
            Uri uri = constant.SMS_CONTENT_URI;
            System.out.println("SMS_CONTENT_URI = " + uri);
            // 查询的字段
            String[] projection = new String[]{constant.Threads_ID,
                    constant.SMS_ADDRESS,
                    constant.SMS_DATE,
                    constant.SMS_DATE_SENT,
                    constant.SMS_READ,
                    constant.SMS_STATUS,
                    constant.SMS_TYPE,
                    constant.SMS_BODY,
                    constant.SMS_CREATOR,
                    constant.SMS_THREAD_ID,
                    constant.SMS_SEEN,
                    constant.SMS_SERVICE_CENTER
            };
            // Newest message first. handleBackUp returns an empty array for a null cursor, so the
            // stored backup is then "[]".
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, " " + constant.SMS_DATE + " DESC");
            JSONArray backupArray = handleBackUp(cursor);
            String backupStr = backupArray.toString();
            System.out.println("smsBackupStr = " + backupStr);
            // The same text is passed to two storage helpers under one key, so either store holds
            // the full backup.
            StorageUtil.saveToLocal(context, SMS_BACKUP, backupStr);
            StorageUtil.saveToSP(context, SMS_BACKUP, backupStr);
        }
    }

    public void startQuery2(String thread_id) {
        Log.i(TAG, "startQuery: " + thread_id);
        Uri SMS_INBOX;
        if (thread_id == null) {
            SMS_INBOX = Uri.parse("content://sms/conversations/");
            String[] projection = new String[]{"sms.thread_id AS _id",
                    "sms.body AS snippet",
                    "groups.msg_count AS msg_count",
                    "sms.address AS address",
                    "sms.date AS date"};
        } else {
            SMS_INBOX = Uri.parse("content://sms/");
            String[] projection = new String[]{"_id", "address", "person",
                    "body", "date", "type"};
        }


    }

    public JSONArray getSMSContact() {
        // Builds one object per thread holding _id and, when present, the raw space-separated
        // recipientIds. It then adds an address and contact details in three steps: collect the id
        // lists, map ids to addresses with getCanonicalAddresses, and map addresses to contacts
        // with getContactNameFromPhoneNum.
        Uri sAllThreadsUri = SmsConstant.getInstance().Threads_CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
        // 查询的字段
        String[] ALL_THREADS_PROJECTION = {
                SmsConstant.getInstance().Threads_ID,
                SmsConstant.getInstance().Threads_RECIPIENT_IDS
        };
        // Only the id and recipient columns are projected, and newest threads come first, which
        // decides which thread a contact attaches to below.
        Cursor cursor = context.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, " date DESC");

        JSONArray array = new JSONArray();
        // An empty result makes moveToFirst false. The else branch then closes the cursor and the
        // method returns an empty array.
        if (cursor != null && cursor.moveToFirst()) {
            List<String> recipientIds = new ArrayList<>();
            try {
                do {
                    JSONObject SMSSessionInfo = new JSONObject();
                    String idStr = cursor.getString(cursor.getColumnIndex(SmsConstant.getInstance().Threads_ID));
                    Log.i(TAG, "handleSessions: idStr:" + idStr);
                    String recipientId = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                    // Threads with no recipients get no recipientIds key, so the later optString
                    // returns "" for them and no contact is attached.
                    if (!TextUtils.isEmpty(recipientId)) {
                        recipientIds.add(recipientId);
                        SMSSessionInfo.put("recipientIds", recipientId);
                    }
                    SMSSessionInfo.put("_id", idStr);
                    // 将会话ID列表和会话基本信息缓存起来
                    array.put(SMSSessionInfo);
                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the cursor on both the normal and the JSONException
                // paths, before the lookups below run their own queries.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // For example, a thread with recipient ids "3 7" adds both ids to the batch lookup. If
            // id 7 maps to an address found in contacts, contactInfo gets an entry keyed "7".
            Map<String, String> canonicalAddressMap = getCanonicalAddresses(recipientIds);
            Map<String, JSONObject> contactInfo = getContactNameFromPhoneNum(canonicalAddressMap);
            // HashMap iteration order is unspecified. If two contacts match the same thread, the
            // one processed last sets its address, so the result can differ between runs.
            try {
                // Each contact is applied only to the first thread, in date-descending order,
                // whose space-separated recipient ids hold the key. The break stops the search there.
                for (Map.Entry<String, JSONObject> entry : contactInfo.entrySet()) {
                    System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                    JSONObject object = entry.getValue();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject curObject = (JSONObject) array.get(i);
                        String contacts = curObject.optString("recipientIds");
                        // Splitting on single spaces turns "3 7" into ["3", "7"], so key "7"
                        // matches exactly and does not match "17".
                        if (Arrays.asList(contacts.split(" ")).contains(entry.getKey())) {
                            // The address is set even when the contact has no name. contactId was
                            // stored as a long and getString returns it as text.
                            curObject.put("address", object.getString("number"));
                            String name = object.getString("contactName");
                            if (!TextUtils.isEmpty(name)) {
                                curObject.put("contactName", name);
                                curObject.put("contactId", object.getString("contactId"));
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return array;
    }



    /**
     * 获取所有短信会话列表
     */
    public JSONArray getSMSSessionSet() {
        // Lists every thread, newest first, as an object with _id, count, date, an optional body
        // snippet of at most 20 characters and optional recipientIds. Unlike getSMSContact, it
        // makes no address or contact lookups.
        Uri sAllThreadsUri = SmsConstant.getInstance().Threads_CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
        // 查询的字段
        String[] ALL_THREADS_PROJECTION = {
                SmsConstant.getInstance().Threads_ID,
                SmsConstant.getInstance().Threads_DATE,
                SmsConstant.getInstance().Threads_MESSAGE_COUNT,
                SmsConstant.getInstance().Threads_SNIPPET,
                SmsConstant.getInstance().Threads_SNIPPET_CHARSET,
                SmsConstant.getInstance().Threads_TYPE,
                SmsConstant.getInstance().Threads_RECIPIENT_IDS
        };
        Cursor cursor = context.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, " date DESC");

        JSONArray array = new JSONArray();
        // On an empty result or a null cursor the method returns an empty array.
        if (cursor != null && cursor.moveToFirst()) {
            List<String> recipientIds = new ArrayList<>();
            try {
                do {
                    JSONObject SMSSessionInfo = new JSONObject();
                    String idStr = cursor.getString(cursor.getColumnIndex(SmsConstant.getInstance().Threads_ID));
                    Log.i(TAG, "handleSessions: idStr:" + idStr);
                    // Threads_MESSAGE_COUNT is read through the constant here, while
                    // handleSessions uses the literal "message_count".
                    int count = cursor.getInt(cursor.getColumnIndex(SmsConstant.getInstance().Threads_MESSAGE_COUNT));

                    String recipientIdsStr = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                    if (!TextUtils.isEmpty(recipientIdsStr)) {
                        recipientIds.add(recipientIdsStr);
                        SMSSessionInfo.put("recipientIds", recipientIdsStr);
                    }
                    // The date is kept as the raw column string, unlike handleSessions, which
                    // formats it.
                    String dateStr = cursor.getString(cursor.getColumnIndex("date"));
                    String body = cursor.getString(cursor.getColumnIndex("snippet"));
                    if (body != null) {
                        try {
                            // getBytes() encodes with the platform default charset, and the bytes
                            // are decoded again as UTF-8. On Android the default is UTF-8, so the
                            // text comes back unchanged.
                            body = new String(body.getBytes(), "utf-8");
                            // A 25-character snippet is cut to its first 20 characters. A snippet
                            // of 20 or fewer characters is stored whole, because substring(0, 20)
                            // on exactly 20 characters returns all of them.
                            if (body.length() >= 20) {
                                SMSSessionInfo.put("body", body.substring(0, 20));
                            } else {
                                SMSSessionInfo.put("body", body);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // In org.json, put with a null value removes the key, so the objects returned
                    // here carry no address field.
                    SMSSessionInfo.put("address", null);
                    SMSSessionInfo.put("_id", idStr);
                    SMSSessionInfo.put("count", count);
                    SMSSessionInfo.put("date", dateStr);
                    // 将会话ID列表和会话基本信息缓存起来
                    array.put(SMSSessionInfo);
                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // An exception while handling the snippet only skips the body key. A JSONException ends
        // the loop, and the threads collected up to then are still returned.
        return array;
    }

    /**
     * Counts threads, not messages, by taking the row count of a one-column query on the threads
     * URI. It returns 0 when the query gives null.
     */
    public int getTotalCount() {
        int count = 0;
        Uri sAllThreadsUri = SmsConstant.getInstance().Threads_CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
        // 查询的字段
        String[] ALL_THREADS_PROJECTION = {
                SmsConstant.getInstance().Threads_ID
        };
        // The sort order does not change the count; the query form matches the other thread
        // listings.
        Cursor cursor = context.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, " date DESC");
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }


    /**
     * Returns one thread's messages oldest first, each with its address, person as name, body,
     * date, dateSent and type. Nothing is stored; the array is returned to the caller.
     */
    public JSONArray getSMSSessionSetOne(String threadId) {
        Uri uri = SmsConstant.getInstance().SMS_CONTENT_URI;
        // 查询的字段
        String[] projection = new String[]{SmsConstant.getInstance().Threads_ID,
                SmsConstant.getInstance().SMS_ADDRESS,
                SmsConstant.getInstance().SMS_PERSON,
                SmsConstant.getInstance().SMS_BODY,
                SmsConstant.getInstance().SMS_DATE,
                SmsConstant.getInstance().SMS_DATE_SENT,
                SmsConstant.getInstance().SMS_TYPE
        };
        Log.i(TAG, "startQuery: thread_id:" + threadId);
        // The thread id is bound as a placeholder argument, as in startQuery.
        Cursor cursor = context.getContentResolver().query(uri, projection, SmsConstant.getInstance().SMS_THREAD_ID + "=?", new String[]{threadId}, " date");
        JSONArray smsOneSessionsArray = new JSONArray();
        Log.i(TAG, "handleOneSession: cursor.count:" + cursor.getCount());
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    JSONObject tmpInfo = new JSONObject();
                    // _id holds the thread id passed in, the same for every element, and not the
                    // message row's own id.
                    tmpInfo.put("_id", threadId);
                    tmpInfo.put("address", cursor.getString(cursor.getColumnIndex("address")));
                    tmpInfo.put("name", cursor.getString(cursor.getColumnIndex("person")));
                    try {
                        String body = new String(cursor.getString(cursor.getColumnIndex("body")).getBytes(), "UTF-8");
                        tmpInfo.put("body", body);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // date is read as a long, so it becomes a JSON number, while dateSent is read
                    // as a string and stays text.
                    long date = cursor.getLong(cursor.getColumnIndex("date"));

                    tmpInfo.put("date", date);
                    String dateSent = cursor.getString(cursor.getColumnIndex(SmsConstant.getInstance().SMS_DATE_SENT));
                    tmpInfo.put("dateSent", dateSent);


                    tmpInfo.put("type", cursor.getString(cursor.getColumnIndex("type")));

                    // 将会话ID列表和会话基本信息缓存起来
                    smsOneSessionsArray.put(tmpInfo);

                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return smsOneSessionsArray;
    }

    /**
     * Produces one thread's messages in the same twelve-key shape as handleBackUp, so the result
     * can go to restoreSms or restoreSmsThread. Any exception stops at the failing row and returns
     * the rows collected so far.
     */
    public JSONArray getSMSSessionSetOneBackup(String threadId) {
        Uri uri = SmsConstant.getInstance().SMS_CONTENT_URI;
        // 查询的字段
        String[] projection = new String[]{SmsConstant.getInstance().Threads_ID,
                SmsConstant.getInstance().SMS_ADDRESS,
                SmsConstant.getInstance().SMS_DATE,
                SmsConstant.getInstance().SMS_DATE_SENT,
                SmsConstant.getInstance().SMS_READ,
                SmsConstant.getInstance().SMS_STATUS,
                SmsConstant.getInstance().SMS_TYPE,
                SmsConstant.getInstance().SMS_BODY,
                SmsConstant.getInstance().SMS_CREATOR,
                SmsConstant.getInstance().SMS_THREAD_ID,
                SmsConstant.getInstance().SMS_SEEN,
                SmsConstant.getInstance().SMS_SERVICE_CENTER
        };
        Log.i(TAG, "startQuery: thread_id:" + threadId);
        // The messages are sorted oldest first, unlike the full backup, which is sorted newest
        // first.
        Cursor cursor = context.getContentResolver().query(uri, projection, SmsConstant.getInstance().SMS_THREAD_ID + "=?", new String[]{threadId}, " date");
        JSONArray smsOneSessionsArray = new JSONArray();
        Log.i(TAG, "handleOneSession: cursor.count:" + cursor.getCount());
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    // getCursorInfo turns null columns into "", so every key is always present in
                    // each object.
                    String id = getCursorInfo(cursor, SmsConstant.getInstance().Threads_ID);
                    String address = getCursorInfo(cursor, SmsConstant.getInstance().SMS_ADDRESS);
                    String date = getCursorInfo(cursor, SmsConstant.getInstance().SMS_DATE);
                    String dateSent = getCursorInfo(cursor, SmsConstant.getInstance().SMS_DATE_SENT);
                    String read = getCursorInfo(cursor, SmsConstant.getInstance().SMS_READ);
                    String status = getCursorInfo(cursor, SmsConstant.getInstance().SMS_STATUS);
                    String type = getCursorInfo(cursor, SmsConstant.getInstance().SMS_TYPE);
                    String body = getCursorInfo(cursor, SmsConstant.getInstance().SMS_BODY);
                    String creator = getCursorInfo(cursor, SmsConstant.getInstance().SMS_CREATOR);
                    String seen = getCursorInfo(cursor, SmsConstant.getInstance().SMS_SEEN);
                    String serviceCenter = getCursorInfo(cursor, SmsConstant.getInstance().SMS_SERVICE_CENTER);

                    JSONObject tmpInfo = new JSONObject();
                    tmpInfo.put("_id", id);
                    tmpInfo.put("address", address);
                    tmpInfo.put("date", date);
                    tmpInfo.put("dateSent", dateSent);
                    tmpInfo.put("read", read);
                    tmpInfo.put("status", status);
                    tmpInfo.put("type", type);
                    tmpInfo.put("body", body);
                    tmpInfo.put("creator", creator);
                    // threadId comes from the parameter, not from the cursor, even though the
                    // thread_id column is projected.
                    tmpInfo.put("threadId", threadId);
                    tmpInfo.put("seen", seen);
                    tmpInfo.put("serviceCenter", serviceCenter);
                    // 将会话ID列表和会话基本信息缓存起来
                    smsOneSessionsArray.put(tmpInfo);

                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return smsOneSessionsArray;
    }

    /**
     * 查询所有会话
     */
    private void handleSessions(Cursor cursor) {
        // Builds the thread list that startQuery and the SESSIONS token store under
        // "smsSessionSet". Each object holds _id, count, a formatted date and an optional snippet
        // body.
        JSONArray smsSessionsArray = new JSONArray();
        // A null cursor, or one with no rows, leaves the array empty, and "[]" is still stored at
        // the end.
        if (cursor != null && cursor.moveToFirst()) {
            List<String> recipientIds = new ArrayList<>();
            try {
                do {
                    JSONObject SMSSessionInfo = new JSONObject();
                    String idStr = cursor.getString(cursor.getColumnIndex(SmsConstant.getInstance().Threads_ID));
                    Log.i(TAG, "handleSessions: idStr:" + idStr);
                    // The column is looked up by the literal name "message_count". getColumnIndex
                    // returns -1 if the cursor lacks it.
                    int count = cursor.getInt(cursor.getColumnIndex("message_count"));

                    String recipientId = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                    if (!TextUtils.isEmpty(recipientId)) {
                        recipientIds.add(recipientId);
                    }
                    // The date column is parsed as epoch milliseconds.
                    Date date = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("date"))));
                    // The pattern gives a two-digit day, two-digit month and four-digit year
                    // joined by hyphens. SimpleDateFormat uses the device's default time zone, so
                    // the same timestamp can fall on a different day on another device.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        String body = cursor.getString(cursor.getColumnIndex("snippet"));
                        if (body != null) {
                            // The snippet goes through the same default-charset-to-UTF-8 round
                            // trip as in getSMSSessionSet, but it is not truncated here.
                            body = new String(body.getBytes(), "utf-8");
                            SMSSessionInfo.put("body", body);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    SMSSessionInfo.put("_id", idStr);
                    SMSSessionInfo.put("count", count);
                    SMSSessionInfo.put("date", simpleDateFormat.format(date));
                    // 将会话ID列表和会话基本信息缓存起来
                    smsSessionsArray.put(SMSSessionInfo);
                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (cursor != null) {
            cursor.close();
        }

        String smsSessionsStr = smsSessionsArray.toString();
        // Each call overwrites the previous thread list stored under this key.
        StorageUtil.saveToLocal(context, "smsSessionSet", smsSessionsStr);
    }

    /**
     * 根据recipientIds 获取对应的地址（电话或邮件）
     *
     * @return recipientId----> address
     */
    private Map<String, String> getCanonicalAddresses(List<String> recipientIdList) {
        // Maps recipient id to address. Ids that appear in several threads are queried more than
        // once, and the map keeps a single entry for each.
        Map<String, String> recipientIdMap = new HashMap<>();
        List<String> ids = new ArrayList<>();
        SmsConstant constant = SmsConstant.getInstance();
        for (int j = 0; j < recipientIdList.size(); j++) {
            // Each entry is a space-separated id list. The empty tokens that double spaces produce
            // are dropped by the check below.
            String[] split = recipientIdList.get(j).split(" ");
            for (int i = 0; i < split.length; ++i) {
                String idStr = split[i];
                if (!TextUtils.isEmpty(idStr)) {
                    ids.add(idStr);
                }
            }
        }
        // Ids are sent in batches of at most 400 per query. For 950 ids the batches cover 0 to
        // 400, 400 to 800 and 800 to 950, and idx advances to 400, 800 and then 950, which ends
        // the loop.
        int maxDecodeCount =400;
        for(int idx=0;idx<ids.size();)   {
            List<String> contactIds;
            // subList returns a view of ids. ids is not changed while the loop runs, so the view
            // stays valid.
            if(idx+maxDecodeCount>ids.size())   {
                contactIds = ids.subList(idx,ids.size());
            }else{
                contactIds = ids.subList(idx,idx+maxDecodeCount);
            }
            Log.i(TAG, "getCanonicalAddresses: i:"+idx+"   * from canonical_addresses where _id in ("+ CommonUtil.join(contactIds,",")+") --");

            // idx advances by the real batch size, so the last, shorter batch also ends the loop.
            idx += contactIds.size();

            // The query text is placed in the projection: the single projection entry holds the
            // column list, a FROM canonical_addresses clause with the joined ids, and a trailing
            // "--", so the provider reads canonical_addresses and treats whatever follows the
            // projection as an SQL comment.
            Cursor cur = null;
            try {
                // 通过投影拼接语句查询 canonical_addresses 表
                cur = context.getContentResolver().query(
                        constant.SMS_CONTENT_URI,
                        new String[]{" _id, address from canonical_addresses where _id in (" + CommonUtil.join(contactIds, ",") + ") --"}, null, null, null);

                //游标不为空，并且有内容
                if (cur != null && cur.getCount() > 0) {
                    Log.i(TAG, "getCanonicalAddresses: count:" + cur.getCount());
                    while (cur.moveToNext()) {
                        String address = cur.getString(cur.getColumnIndex("address"));
                        String _id = cur.getString(cur.getColumnIndex("_id"));
                        // The same id seen in another batch would overwrite with the same address,
                        // so the map keeps one entry per id.
                        recipientIdMap.put(_id, address);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed outside the try block, so it is released on both the normal and
            // the exception path. A failing batch leaves its ids unmapped while the other batches
            // still run.
            if (cur != null) {
                cur.close();
            }
        }
        return recipientIdMap;
    }


    /**
     * Runs one PhoneLookup query per address, and the result is keyed by recipient id. When
     * several contacts match, each row overwrites the previous one, so the last row wins. Ids
     * whose address matches no contact are left out of the result.
     */
    private Map<String, JSONObject> getContactNameFromPhoneNum(Map<String, String> contactInfoMap) {
        Map<String, JSONObject> retVal = new HashMap<>();

        for (Map.Entry<String, String> entry : contactInfoMap.entrySet()) {
            System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
            Cursor cursor = null;
            try {

                // Uri.encode turns the address into a single escaped path segment, so characters
                // such as '+' or spaces do not split the filter URI.
                cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(entry.getValue())),
                        new String[]{"_id", "number", "display_name"}, null, null, null);
                Log.i(TAG, "getContactNameFromPhoneNum: cursor.count:" + cursor.getCount());
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long curPersonID = cursor.getLong(cursor.getColumnIndex("_id"));
                        String number = cursor.getString(cursor.getColumnIndex("number"));
                        String contactName = cursor.getString(cursor.getColumnIndex("display_name"));
                        JSONObject object = new JSONObject();
                        object.put("contactName", contactName);
                        object.put("contactId", curPersonID);
                        object.put("number", number);
                        // contactId is stored as a long. getSMSContact reads it back with
                        // getString, which returns it as text.
                        retVal.put(entry.getKey(), object);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }

        }

        return retVal;
    }


    /**
     * 某一个会话
     */
    private void handleOneSession(String thread_id, Cursor cursor) {
        // Stores one thread's messages, oldest first, under "smsSessionSetOne" followed by the
        // thread id. Unlike getSMSSessionSetOne, each object has no _id or dateSent, and date
        // stays a string.
        JSONArray smsOneSessionsArray = new JSONArray();
        Log.i(TAG, "handleOneSession: cursor.count:" + cursor.getCount());
        // An empty thread closes the cursor in the else branch and stores "[]".
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    JSONObject tmpInfo = new JSONObject();
                    tmpInfo.put("address", cursor.getString(cursor.getColumnIndex("address")));
                    tmpInfo.put("name", cursor.getString(cursor.getColumnIndex("person")));
                    try {
                        String body = new String(cursor.getString(cursor.getColumnIndex("body")).getBytes(), "UTF-8");
                        tmpInfo.put("body", body);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    tmpInfo.put("type", cursor.getString(cursor.getColumnIndex("type")));


                    Log.i(TAG, "handleOneSession: " + cursor.getString(cursor.getColumnIndex("date")));
                    // The date is stored as the raw column string, where getSMSSessionSetOne
                    // stores a number.
                    tmpInfo.put("date", cursor.getString(cursor.getColumnIndex("date")));

                    // 将会话ID列表和会话基本信息缓存起来
                    smsOneSessionsArray.put(tmpInfo);

                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        String smsOneSessionsStr = smsOneSessionsArray.toString();
        Log.i(TAG, "handleOneSession: smsOneSessionsStr:" + smsOneSessionsStr);
        // For example, thread "12" is stored under the key "smsSessionSetOne12", replacing any
        // earlier result for that thread.
        StorageUtil.saveToLocal(context, "smsSessionSetOne" + thread_id, smsOneSessionsStr);
    }


    /**
     * 获取该cursor对应指定columnName字段的值，为空时返回空字符串
     */
    private String getCursorInfo(Cursor cursor, String columnName) {
        // The column must be in the cursor's projection. Otherwise getColumnIndex returns -1 and
        // getString throws, and the backup callers catch that, which ends their row loop.
        String retVal = cursor.getString(cursor.getColumnIndex(columnName));
        if (retVal != null) {
            return retVal;
        }
        // The empty string keeps every JSON key present, so getInsertValue's getString calls later
        // find each field.
        return "";
    }

    /**
     * Turns every row into an object with twelve string keys: _id, address, date, dateSent, read,
     * status, type, body, creator, threadId, seen and serviceCenter. These are the keys
     * getInsertValue expects, plus _id.
     */
    private JSONArray handleBackUp(Cursor cursor) {
        JSONArray smsBackUpArray = new JSONArray();
        SmsConstant constant = SmsConstant.getInstance();
        // A null cursor gives an empty array, and nothing needs closing.
        if (cursor == null) {
            return smsBackUpArray;
        }
        // Any exception stops at the failing row. The rows converted so far are still returned,
        // and the finally block closes the cursor.
        if (cursor.moveToFirst()) {
            try {
                do {
                    String id = getCursorInfo(cursor, constant.Threads_ID);
                    String address = getCursorInfo(cursor, constant.SMS_ADDRESS);
                    String date = getCursorInfo(cursor, constant.SMS_DATE);
                    String dateSent = getCursorInfo(cursor, constant.SMS_DATE_SENT);
                    String read = getCursorInfo(cursor, constant.SMS_READ);
                    String status = getCursorInfo(cursor, constant.SMS_STATUS);
                    String type = getCursorInfo(cursor, constant.SMS_TYPE);
                    String body = getCursorInfo(cursor, constant.SMS_BODY);
                    String creator = getCursorInfo(cursor, constant.SMS_CREATOR);
                    String threadId = getCursorInfo(cursor, constant.SMS_THREAD_ID);
                    String seen = getCursorInfo(cursor, constant.SMS_SEEN);
                    String serviceCenter = getCursorInfo(cursor, constant.SMS_SERVICE_CENTER);

                    // The values are all strings, so a restore puts text into each column.
                    JSONObject object = new JSONObject();
                    object.put("_id", id);
                    object.put("address", address);
                    object.put("date", date);
                    object.put("dateSent", dateSent);
                    object.put("read", read);
                    object.put("status", status);
                    object.put("type", type);
                    object.put("body", body);
                    object.put("creator", creator);
                    object.put("threadId", threadId);
                    object.put("seen", seen);
                    object.put("serviceCenter", serviceCenter);

                    // 将会话ID列表和会话基本信息缓存起来
                    smsBackUpArray.put(object);

                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // With no rows there is nothing to convert; the cursor is closed and the empty array
            // is returned.
            cursor.close();
        }
        System.out.println("array = " + smsBackUpArray.length());
        return smsBackUpArray;
    }

    /**
     * 短信异步查询
     */
    private class QueryHandler extends AsyncQueryHandler {

        /**
         * 构造函数
         *
         * @param cr 内容解析器
         */
        public QueryHandler(ContentResolver cr) {
            // AsyncQueryHandler runs the queries started through it on a worker thread and
            // delivers each result to onQueryComplete on the thread that created this handler.
            super(cr);
        }

        /**
         * 异步查询
         *
         * @param token  id 0所有 1某个 2备份
         * @param cookie 会话ID
         * @param cursor 游标
         * @see AsyncQueryHandler#onQueryComplete(int, Object, Cursor)
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // A null cursor produces no work and nothing is stored.
            if (cursor == null) {
                return;
            }
            // SESSIONS is all threads, ONE_SESSION is one thread with its id as cookie, BACKUP is
            // a full backup.
            if (token == SESSIONS) {
                // Each non-empty thread id triggers a synchronous startQuery(threadId, false),
                // which queries that thread and stores it. The loop leaves the cursor past its
                // last row, and handleSessions calls moveToFirst again before it reads.
                if (cursor.moveToFirst()) {
                    do {
                        String threadId = cursor.getString(cursor.getColumnIndex("_id"));

                        if (!TextUtils.isEmpty(threadId)) {
                            SmsConversations.this.startQuery(threadId, false);
                        }

                    } while (cursor.moveToNext());
                }

                // handleSessions closes this cursor when it finishes, so it must stay the last
                // user of the cursor in this branch.
                handleSessions(cursor);
            } else if (token == ONE_SESSION) {
                // For ONE_SESSION the cookie must be a String thread id, otherwise the cast throws.
                String thread_id = (String) cookie;
                // The cursor must come from a one-thread message query, because handleOneSession
                // reads the address, person, body, type and date columns.
                handleOneSession(thread_id, cursor);
            } else if (token == BACKUP) {
                // handleBackUp converts and closes the cursor. Its returned array is not used in
                // this branch.
                handleBackUp(cursor);
            }
        }
    }

}
