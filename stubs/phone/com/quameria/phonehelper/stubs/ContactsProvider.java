/*
 * Stand-in: the phone's contacts provider (authority "com.android.contacts") for Robolectric:
 * raw contacts (each its own contact), their data rows (name, phone), the phone list
 * (data/phones) and the phone lookup that SMS threads use for names.
 */
package com.quameria.phonehelper.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves raw contacts, their data rows and a phones view over SQLite. Unlike Android's contacts
 * provider, which groups raw contacts into contacts, it sets each raw contact's contact_id to its
 * own _id after insert. Its phone_lookup matches the number only as exact text, not as a phone
 * number.
 */
public class ContactsProvider extends SqliteProvider {

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, raw_contacts.contact_id AS contact_id,"
                + " (SELECT name.data1 FROM data name WHERE name.raw_contact_id = data.raw_contact_id"
                + " AND name.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
                + " data.data1 AS data1, data.data2 AS data2"
                + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                + " WHERE data.mimetype = 'vnd.android.cursor.item/phone_v2'");
    }

    @Override
    protected String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if ("data".equals(first) && uri.getPathSegments().size() > 1) {
            return "phones";
        }
        return first;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            return db.rawQuery("SELECT contact_id AS _id, data1 AS number, display_name FROM phones"
                    + " WHERE data1 = ?", new String[]{uri.getLastPathSegment()});
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted = super.insert(uri, values);
        if ("raw_contacts".equals(table(uri))) {
            ContentValues contact = new ContentValues();
            contact.put("contact_id", ContentUris.parseId(inserted));
            db.update("raw_contacts", contact, "_id = ?", new String[]{inserted.getLastPathSegment()});
        }
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = super.delete(uri, selection, selectionArgs);
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        return count;
    }
}
