/*
 * Stand-in: the phone's call log provider (authority "call_log") for Robolectric.
 */
package com.quameria.phonehelper.stubs;

import android.net.Uri;

public class CallLogProvider extends SqliteProvider {

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " type INTEGER, date INTEGER, duration INTEGER)");
    }

    @Override
    protected String table(Uri uri) {
        return "calls";
    }
}
