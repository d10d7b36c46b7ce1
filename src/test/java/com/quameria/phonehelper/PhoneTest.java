/*
 * Shared base for the app tests under Robolectric. Before each test it starts a fresh Device and
 * keeps its application. It offers helpers to run shell lines, read the JSON result files the app
 * writes, poll or pause while the app acts, list the broadcasts sent, and seed SMS and media rows
 * with chosen dates.
 */
package com.quameria.phonehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.quameria.phonehelper.stubs.Device;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts the app on the stand-in phone and drives it with adb-shell lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected Device device;
    protected Application app;

    /**
     * Runs before each test, so each test works on the Device that Device.start returns at that
     * moment.
     */
    @Before
    public void startPhone() {
        device = Device.start();
        app = device.app;
    }

    protected String shell(String line) throws IOException {
        return device.shell(line);
    }

    /**
     * Parses the named result file's text as an array; a JSONException fails the test when the
     * text is not one.
     */
    protected JSONArray resultArray(String name) throws JSONException {
        return new JSONArray(device.awaitFile(name));
    }

    protected JSONObject resultObject(String name) throws JSONException {
        return new JSONObject(device.awaitFile(name));
    }

    /** Gives the app time to act on what it must not answer; whether it saved no result name. */
    protected boolean noResult(String name) {
        device.sleep(1500);
        return !StorageUtil.getLocalFile(name).exists();
    }

    /**
     * Polls every 50 ms until the condition holds or Device.WAIT_MS passes. It returns without
     * throwing either way, so the caller's later assertions decide the outcome.
     */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + Device.WAIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            device.sleep(50);
        }
    }

    protected List<Intent> broadcasts(String action) {
        // Every intent the application has broadcast so far whose action equals the given one.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /** Local time in ms of the given day, at noon. */
    protected static long day(int year, int month, int day) {
        // Months are 0-based in GregorianCalendar, hence month - 1; day(2024, 3, 9) is 9 March
        // 2024 at 12:00 local time.
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis();
    }

    /** A received message; its id. */
    protected long sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        // The row's id is the last segment of the URI the insert returns.
        return ContentUris.parseId(app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values));
    }

    /** A file on this machine holding text, to push. */
    protected static File hostFile(String text) throws IOException {
        File file = File.createTempFile("push", ".tmp");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A media row for a file at path (made if absent); its id. */
    protected long insertMedia(Uri uri, String path, long dateTaken, String mimeType) throws IOException {
        File file = device.file(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        // Every row gets size 100 and duration 1000, whatever the file holds.
        values.put("_size", 100);
        values.put("datetaken", dateTaken);
        // datetaken is in ms but date_added and date_modified are in seconds, so 3000 ms becomes
        // 3.
        values.put("date_added", dateTaken / 1000);
        values.put("date_modified", dateTaken / 1000);
        values.put("mime_type", mimeType);
        values.put("duration", 1000);
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }
}
