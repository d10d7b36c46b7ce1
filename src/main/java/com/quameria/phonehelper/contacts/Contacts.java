/*
 * Reads, adds and removes the phone's contacts through the ContentResolver. getAllContacts gives
 * one object per phone number, so a contact with two numbers appears twice under the same
 * contactId. insertPhoneList builds a single batch of three operations per contact, and the delete
 * methods remove raw contacts by contact id or all of them.
 */
package com.quameria.phonehelper.contacts;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's contacts as {"contactId","name","number"} objects, one a phone number.
 */
public class Contacts {
    private static final String TAG = Contacts.class.getSimpleName();
    private Context context;

    public Contacts(Context context) {
        this.context = context;
    }

    public JSONArray getAllContacts() {
        JSONArray array = new JSONArray();
        // Phone rows already carry the contact's id and display name, so no second query is
        // needed; the result is ordered by name.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (cursor == null) {
            return array;
        }
        try {
            while (cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                contact.put("contactId", cursor.getString(0));
                contact.put("name", cursor.getString(1));
                contact.put("number", cursor.getString(2));
                array.put(contact);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return array;
    }

    /**
     * Inserts each contact of the JSON array as a new contact with its name and number; a
     * contactId in it is ignored. Returns the number inserted.
     */
    public int insertPhoneList(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject contact = array.getJSONObject(i);
                // This is the index of this contact's raw-contact insert in the batch. The two
                // data rows back-reference it to get the new row's id; for the second contact it
                // is 3, and its data rows are at 4 and 5.
                int rawContactIndex = operations.size();
                operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                        .withValue(RawContacts.ACCOUNT_NAME, null)
                        .build());
                // Each data row has the raw-contact reference, its MIME type and its value. This
                // row carries the display name; the next carries the number, always typed as
                // mobile.
                operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, contact.optString("name"))
                        .build());
                operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, contact.optString("number"))
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                        .build());
            }
            // The whole list goes in one applyBatch call; if it throws, the catch logs the input
            // and returns 0.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // The count is the number of array entries, not a figure read from the batch results.
            return array.length();
        } catch (Exception e) {
            Log.e(TAG, "insertPhoneList: " + json, e);
            return 0;
        }
    }

    /**
     * ids: ':'-separated contact ids. Returns the number of raw contacts deleted.
     */
    public int delContactById(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return 0;
        }
        int count = 0;
        for (String id : ids.split(":")) {
            // The delete matches every raw contact of that contact id, so count can be larger than
            // the number of ids given.
            count += context.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", new String[]{id});
        }
        return count;
    }

    public int delAllContact() {
        // A null selection deletes every raw contact the provider lets this app remove.
        return context.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
    }
}
