/*
 * Stand-in: the base of the phone's system providers for Robolectric (MediaStore, SMS, contacts,
 * call log). Each keeps its rows in an in-memory SQLite database and answers with real SQL.
 */
package com.quameria.phonehelper.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SqliteProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** Creates the tables. */
    protected abstract void createTables();

    /** The table a uri stands for. */
    protected abstract String table(Uri uri);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        createTables();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
