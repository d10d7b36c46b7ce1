/*
 * Exposes the Telephony.Sms and Telephony.Threads column names and URIs as final instance fields
 * of a lazily created singleton, so sms/ code reads them through getInstance(). The SMS_ fields
 * describe single messages and the Threads_ fields describe conversations.
 */
package com.quameria.phonehelper.sms;

import android.net.Uri;
import android.provider.Telephony;

/**
 * The URIs and column names of the phone's SMS store, as sms/ reads them.
 */
public class SmsConstant {
    /**
     * Created on the first call to the synchronized getInstance and reused after that.
     */
    private static SmsConstant instance;

    /**
     * This table has one row per message and is queried with the SMS_ column names below.
     */
    public final Uri SMS_CONTENT_URI = Telephony.Sms.CONTENT_URI;
    public final String SMS_ADDRESS = Telephony.Sms.ADDRESS;
    public final String SMS_PERSON = Telephony.Sms.PERSON;
    public final String SMS_BODY = Telephony.Sms.BODY;
    public final String SMS_DATE = Telephony.Sms.DATE;
    public final String SMS_DATE_SENT = Telephony.Sms.DATE_SENT;
    public final String SMS_TYPE = Telephony.Sms.TYPE;
    public final String SMS_READ = Telephony.Sms.READ;
    public final String SMS_STATUS = Telephony.Sms.STATUS;
    public final String SMS_CREATOR = Telephony.Sms.CREATOR;
    /**
     * Links a message to its conversation row, the one whose Threads_ID has the same value.
     */
    public final String SMS_THREAD_ID = Telephony.Sms.THREAD_ID;
    public final String SMS_SEEN = Telephony.Sms.SEEN;
    public final String SMS_SERVICE_CENTER = Telephony.Sms.SERVICE_CENTER;

    public final Uri Threads_CONTENT_URI = Telephony.Threads.CONTENT_URI;
    /**
     * Threads._ID is the "_id" column, the same column name a message row uses for its own id.
     */
    public final String Threads_ID = Telephony.Threads._ID;
    public final String Threads_DATE = Telephony.Threads.DATE;
    public final String Threads_MESSAGE_COUNT = Telephony.Threads.MESSAGE_COUNT;
    public final String Threads_SNIPPET = Telephony.Threads.SNIPPET;
    public final String Threads_SNIPPET_CHARSET = Telephony.Threads.SNIPPET_CHARSET;
    public final String Threads_TYPE = Telephony.Threads.TYPE;
    public final String Threads_RECIPIENT_IDS = Telephony.Threads.RECIPIENT_IDS;

    public static synchronized SmsConstant getInstance() {
        if (instance == null) {
            instance = new SmsConstant();
        }
        return instance;
    }
}
