/*
 * Tests of the SMS, contacts, call log and private-data features, run under Robolectric. Each test
 * fills the content providers, sends the app's broadcasts as adb shell commands, then checks the
 * result files under phonehelper/, the local permission broadcasts or the activity's permission
 * requests. Several tests later refuse a permission to check that no result is written and that
 * the activity is asked for it instead. Outcomes of a broadcast are mostly waited for with await,
 * since tasks run on TaskManager's worker or on their own threads.
 */
package com.quameria.phonehelper;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.quameria.phonehelper.callLog.CallLogs;
import com.quameria.phonehelper.contacts.Contacts;
import com.quameria.phonehelper.sms.SmsConversations;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

public class SmsContactsTest extends PhoneTest {

    /**
     * Counts rows straight from the SMS provider rather than through SmsConversations; the
     * try-with-resources closes the cursor.
     */
    private int smsCount() {
        try (Cursor cursor = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Inserts an incoming 60-second call at the given date and returns the row id parsed from the
     * inserted uri, which the delete tests pass as ids.
     */
    private long call(String number, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", CallLog.Calls.INCOMING_TYPE);
        values.put("date", date);
        values.put("duration", 60);
        return ContentUris.parseId(app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values));
    }

    /**
     * Denies the permission in the shadow application and also sets device.userGrants to false.
     */
    private void refuse(String permission) {
        device.userGrants = false;
        shadowOf(app).denyPermissions(permission);
    }

    @Test
    public void newSmsIsShownAsToast() {
        String pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
        // Each byte comes from two hex digits of the string; the array is the single PDU in the
        // "pdus" extra that SMS_RECEIVED_ACTION carries.
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{bytes}));
        // Lets the queued broadcast reach its receiver before the latest toast is read.
        device.idle();
        assertEquals("New SMS received from : +31641600986\n'How are you?'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissSmsHasTheActivityAskForSmsPermissions() throws Exception {
        // With READ_SMS refused, action.permiss.sms comes back as action.permiss.sms.local with a
        // type from data: "write" passes through, while "other" at the second broadcast arrives as
        // "read".
        refuse(READ_SMS);
        shell("am broadcast -a action.permiss.sms --es data '{\"type\":\"write\"}'");
        await(() -> broadcasts("action.permiss.sms.local").size() == 1);
        assertEquals("write", broadcasts("action.permiss.sms.local").get(0).getStringExtra("type"));
        // The activity's request is awaited on its own, as it can come after the local broadcast.
        await(() -> READ_SMS.equals(shadowOf(device.activity.get()).getLastRequestedPermission().requestedPermissions[0]));
        assertEquals(READ_SMS, shadowOf(device.activity.get()).getLastRequestedPermission().requestedPermissions[0]);

        shell("am broadcast -a action.permiss.sms --es data '{\"type\":\"other\"}'");
        await(() -> broadcasts("action.permiss.sms.local").size() == 2);
        assertEquals("read", broadcasts("action.permiss.sms.local").get(1).getStringExtra("type"));
    }

    @Test
    public void smsThreadsMessagesAndContactNames() throws Exception {
        // Three messages from two addresses give two threads; the +100 thread comes first with
        // count 2 and body "latest", its message at 3000 being newer than the one from +200 at
        // 2000.
        sms("+100", "first", 1000);
        sms("+200", "other", 2000);
        sms("+100", "latest", 3000);
        new Contacts(app).insertPhoneList("[{\"name\":\"Ann\",\"number\":\"+100\"}]");

        shell("am broadcast -a phone.sms.session");
        JSONArray threads = resultArray("smsSessionSet");
        assertEquals(2, threads.length());
        JSONObject ann = threads.getJSONObject(0);
        assertEquals(2, ann.getInt("count"));
        assertEquals("latest", ann.getString("body"));

        // The thread's messages come oldest first, and the result name is "smsSessionSetOne" plus
        // the thread id; an unknown id such as 999 still writes a result, an empty array.
        shell("am broadcast -a phone.sms.one.session --es data '{\"threadId\":\"" + ann.getString("_id") + "\"}'");
        JSONArray messages = resultArray("smsSessionSetOne" + ann.getString("_id"));
        assertEquals("first", messages.getJSONObject(0).getString("body"));
        assertEquals("latest", messages.getJSONObject(1).getString("body"));
        shell("am broadcast -a phone.sms.one.session --es data '{\"threadId\":\"999\"}'");
        assertEquals(0, resultArray("smsSessionSetOne999").length());

        // Addresses +300 to +1000 get dates 4003 to 4010. Newest first, +1000 is index 0 and +300
        // index 7, which puts +100 (3000) at index 8 and +200 (2000) at index 9; only +100 has a
        // contact name.
        for (int i = 3; i <= 10; i++) {
            sms("+" + i + "00", "newer", 4000 + i);
        }
        shell("am broadcast -a action.sms.contact");
        JSONArray contacts = resultArray("smsContact");
        assertFalse(contacts.getJSONObject(0).has("contactName"));
        assertEquals("Ann", contacts.getJSONObject(8).getString("contactName"));
        assertEquals("+100", contacts.getJSONObject(8).getString("address"));
        assertFalse(contacts.getJSONObject(9).has("contactName"));
    }

    @Test
    public void smsBackupHoldsEveryMessageAndRestoreSkipsTheMessagesThere() throws Exception {
        sms("+100", "first", 1000);
        long second = sms("+200", "second", 2000);
        // The backup lists every message newest first, so "second" at 2000 is index 0.
        shell("am broadcast -a phone.sms.backup --es model USB");
        String backup = device.awaitFile("smsBackup");
        assertEquals(2, new JSONArray(backup).length());
        assertEquals("second", new JSONArray(backup).getJSONObject(0).getString("body"));

        // One message is deleted and the backup restored, bringing the count back to 2; a second
        // restore leaves it at 2, so messages already present are not added again.
        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "_id = ?", new String[]{"" + second});
        new SmsConversations(app).restoreSms(backup);
        assertEquals(2, new SmsConversations(app).getTotalCount());
        assertEquals(2, smsCount());
        new SmsConversations(app).restoreSms(backup);
        assertEquals(2, smsCount());

        // The old result file is deleted first so that noResult sees the refused backup write
        // nothing; the refusal also sends a "read" local permission broadcast.
        StorageUtil.getLocalFile("smsBackup").delete();
        refuse(READ_SMS);
        shell("am broadcast -a phone.sms.backup --es model USB");
        assertTrue(noResult("smsBackup"));
        assertEquals("read", broadcasts("action.permiss.sms.local").get(0).getStringExtra("type"));
    }

    @Test
    public void smsDeleteByIdsAndAllOnlyAsTheDefaultSmsApp() throws Exception {
        long first = sms("+100", "a", 1000);
        long second = sms("+100", "b", 2000);
        sms("+200", "c", 3000);
        // The ids are joined with ':' as SmsWriteUtil.deleteById splits them; only the third
        // message should remain.
        shell("am broadcast -a phone.sms.del --es ids " + first + ":" + second);
        await(() -> new SmsConversations(app).getTotalCount() == 1);
        assertEquals("c", new SmsConversations(app).getSMSSessionSet().getJSONObject(0).getString("body"));

        // With another package as the default SMS app, delete-all sends a local permission
        // broadcast and deletes nothing. Once the app itself is the default, the store is emptied.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        shell("am broadcast -a action.sms.del.all");
        await(() -> broadcasts("action.permiss.sms.local").size() == 1);
        assertEquals(1, new SmsConversations(app).getTotalCount());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shell("am broadcast -a action.sms.del.all");
        await(() -> new SmsConversations(app).getTotalCount() == 0);
    }

    @Test
    public void permissContactAndCallAnswerOrAsk() throws Exception {
        // With permissions granted, each permiss broadcast writes "true" to a result file named
        // after the permission: contact "write" maps to WRITE_CONTACTS and call "read" to
        // READ_CALL_LOG.
        shell("am broadcast -a action.permiss.contact --es data '{\"type\":\"write\"}'");
        assertEquals("true", device.awaitFile("android.permission.WRITE_CONTACTS"));
        shell("am broadcast -a action.permiss.call --es data '{\"type\":\"read\"}'");
        assertEquals("true", device.awaitFile(READ_CALL_LOG));

        // Refused, the READ_CONTACTS file holds "false" and the activity asks for exactly that one
        // permission.
        refuse(READ_CONTACTS);
        shell("am broadcast -a action.permiss.contact --es data '{\"type\":\"read\"}'");
        await(() -> "false".equals(StorageUtil.readToString(StorageUtil.getLocalFile(READ_CONTACTS).getPath())));
        await(() -> READ_CONTACTS.equals(shadowOf(device.activity.get()).getLastRequestedPermission().requestedPermissions[0]));
        assertArrayEquals(new String[]{READ_CONTACTS}, shadowOf(device.activity.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void contactsListImportAndDelete() throws Exception {
        // The JSON is pushed to phonehelper/contact/c.json, the path StorageUtil.getImportFile
        // gives for type contact and fileName c.json.
        File pushed = hostFile("[{\"contactId\":\"7\",\"name\":\"Ann\",\"number\":\"+100\"},{\"name\":\"Bob\",\"number\":\"+200\"}]");
        shell("push " + pushed + " /sdcard/phonehelper/contact/c.json");
        shell("am broadcast -a phone.contacts.import --es fileName c.json --es type contact");
        await(() -> new Contacts(app).getAllContacts().length() == 2);
        // Importing a file that isn't there adds nothing: the listing below still has 2 contacts.
        shell("am broadcast -a phone.contacts.import --es fileName missing.json --es type contact");

        shell("am broadcast -a phone.contacts.session");
        JSONArray contacts = resultArray("contacts");
        assertEquals(2, contacts.length());
        JSONObject ann = contacts.getJSONObject(0);
        assertEquals("+100", ann.getString("number"));

        // Deletes by the contactId read from the listed result rather than the one in the pushed
        // JSON.
        shell("am broadcast -a phone.contacts.del --es ids " + ann.getString("contactId"));
        await(() -> new Contacts(app).getAllContacts().length() == 1);
        assertEquals("Bob", new Contacts(app).getAllContacts().getJSONObject(0).getString("name"));
        shell("am broadcast -a action.contacts.del.all");
        await(() -> new Contacts(app).getAllContacts().length() == 0);
    }

    @Test
    public void callLogListAndDelete() throws Exception {
        // Calls are listed newest first: +200 at 2000 comes before +300 at 1500 and +100 at 1000.
        long older = call("+100", 1000);
        long newer = call("+200", 2000);
        call("+300", 1500);
        shell("am broadcast -a action.call.log");
        JSONArray calls = resultArray("callLogs");
        assertEquals(3, calls.length());
        assertEquals("+200", calls.getJSONObject(0).getString("number"));
        assertEquals(60, calls.getJSONObject(0).getLong("duration"));

        // Deleting two of the three leaves only the +300 call; delete-all then empties the log.
        shell("am broadcast -a action.call.log.del --es ids " + older + ":" + newer);
        await(() -> new CallLogs(app).getAllCallLogs().length() == 1);
        shell("am broadcast -a action.call.log.del.all");
        await(() -> new CallLogs(app).getAllCallLogs().length() == 0);
        // The earlier listing is imported back through phonehelper/calllog/l.json, bringing back
        // all three calls, newest first again, without adding any contacts.
        shell("push " + hostFile(calls.toString()) + " /sdcard/phonehelper/calllog/l.json");
        shell("am broadcast -a phone.call.log.import --es fileName l.json --es type calllog");
        await(() -> new CallLogs(app).getAllCallLogs().length() == 3);
        assertEquals("+200", new CallLogs(app).getAllCallLogs().getJSONObject(0).getString("number"));
        assertEquals(0, new Contacts(app).getAllContacts().length());

        StorageUtil.getLocalFile("callLogs").delete();
        // Refusing READ_CALL_LOG gives no callLogs result and exactly one
        // action.permiss.call.local broadcast.
        refuse(READ_CALL_LOG);
        shell("am broadcast -a action.call.log");
        assertTrue(noResult("callLogs"));
        assertEquals(1, broadcasts("action.permiss.call.local").size());
    }

    @Test
    public void privateDataSetCountsEachModule() throws Exception {
        sms("+100", "a", 1000);
        sms("+200", "b", 2000);
        new Contacts(app).insertPhoneList("[{\"name\":\"Ann\",\"number\":\"+100\"}]");
        call("+100", 1000);
        // One image and one audio row but no video give photo 1, music 1 and video 0, alongside
        // the two messages, one contact and one call; currentModule is echoed back in the counts.
        insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.jpg", 1000, "image/jpeg");
        insertMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/a.mp3", 1000, "audio/mpeg");
        shell("am broadcast -a action.private.data.set --es currentModule sms");
        JSONObject counts = resultObject("private.data.set");
        assertEquals("sms", counts.getString("currentModule"));
        assertEquals(2, counts.getInt("sms"));
        assertEquals(1, counts.getInt("contact"));
        assertEquals(1, counts.getInt("calllog"));
        assertEquals(1, counts.getInt("photo"));
        assertEquals(0, counts.getInt("video"));
        assertEquals(1, counts.getInt("music"));
    }
}
