/*
 * Exercises the import, export and delete-file broadcasts end to end. Each test pushes files or
 * inserts rows on the device and sends one action through shell. It then reads the JSON result
 * file the app writes under phonehelper and checks the device's SMS, contacts, media or files.
 */
package com.quameria.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore.Images;

import com.quameria.phonehelper.contacts.Contacts;
import com.quameria.phonehelper.media.Photo;
import com.quameria.phonehelper.sms.SmsConversations;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FilesTest extends PhoneTest {

    /**
     * Removes the old result first, so the result read afterwards comes from this command rather
     * than from an earlier one.
     */
    private JSONObject importResult(String command, String name) throws Exception {
        StorageUtil.getLocalFile(name).delete();
        shell(command);
        return resultObject(name);
    }

    @Test
    public void importRestoresAnSmsBackupWithItsThreadsAndInsertsContacts() throws Exception {
        sms("+100", "a", 1000);
        sms("+200", "b", 2000);
        sms("+100", "c", 3000);
        shell("am broadcast -a phone.sms.backup --es model USB");
        // The backup text the app wrote is copied into a host temp file, so it can be pushed back
        // after every message is deleted.
        File backup = hostFile(device.awaitFile("smsBackup"));
        shell("am broadcast -a action.sms.del.all");
        await(() -> new SmsConversations(app).getTotalCount() == 0);

        // Pushed to phonehelper/<type>/<fileName>, the place getImportFile builds from the data's
        // type and fileName.
        shell("push " + backup + " /sdcard/phonehelper/sms/backup.json");
        assertTrue(importResult("am broadcast -a action.import --es data '{\"currentModule\":\"sms\",\"fileName\":\"backup.json\",\"type\":\"sms\"}'",
                "smsImport").getBoolean("result"));
        JSONArray threads = new SmsConversations(app).getSMSSessionSet();
        // Three messages from two numbers restore as two threads. The first is +100's, holding two
        // messages and showing its latest body, c, dated 3000.
        assertEquals(2, threads.length());
        assertEquals(2, threads.getJSONObject(0).getInt("count"));
        assertEquals("c", threads.getJSONObject(0).getString("body"));

        shell("push " + hostFile("[{\"name\":\"Ann\",\"number\":\"+100\"}]") + " /sdcard/phonehelper/contact/c.json");
        assertTrue(importResult("am broadcast -a action.import --es data '{\"currentModule\":\"contact\",\"fileName\":\"c.json\",\"type\":\"contact\"}'",
                "contactImport").getBoolean("result"));
        assertEquals("Ann", new Contacts(app).getAllContacts().getJSONObject(0).getString("name"));
    }

    @Test
    public void importMovesMediaAndSdcardFilesAndTellsOfAMissingFile() throws Exception {
        shell("push " + hostFile("jpeg") + " /sdcard/phonehelper/photo/a.jpg");
        assertTrue(importResult("am broadcast -a action.import --es data '{\"currentModule\":\"photo\",\"fileName\":\"a.jpg\",\"type\":\"photo\"}'",
                "import").getBoolean("result"));
        assertTrue(device.file("/sdcard/Pictures/a.jpg").isFile());
        assertFalse(device.file("/sdcard/phonehelper/photo").exists());
        shell("am broadcast -a action.import.finish --es data '{\"fileName\":\"a.jpg\",\"currentModule\":\"photo\"}'");
        await(() -> new Photo(app).getTotalCount() == 1);

        File docs = device.file("/sdcard/Docs");
        docs.mkdirs();
        shell("push " + hostFile("text") + " /sdcard/phonehelper/file/x.txt");
        // action.import.sdcard moves the pushed file into the folder given as path rather than
        // into a media folder.
        assertTrue(importResult("am broadcast -a action.import.sdcard --es data '{\"fileName\":\"x.txt\",\"type\":\"file\",\"path\":\"" + docs + "\"}'",
                "import").getBoolean("result"));
        assertEquals("text", StorageUtil.readToString(new File(docs, "x.txt").getPath()));

        // A file that was never pushed gives result false rather than an error.
        assertFalse(importResult("am broadcast -a action.import --es data '{\"currentModule\":\"video\",\"fileName\":\"none.mp4\",\"type\":\"video\"}'",
                "import").getBoolean("result"));
    }

    @Test
    public void exportListsTheChosenOrAllFilesAndDeleteFileRemovesAFolder() throws Exception {
        long first = insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.jpg", 1000, "image/jpeg");
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/b.jpg", 2000, "image/jpeg");
        long third = insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/c.jpg", 3000, "image/jpeg");
        // Ids are joined with a colon, and only the chosen rows come back, a before c.
        shell("am broadcast -a action.export --es data '{\"currentModule\":\"photo\",\"ids\":\"" + first + ":" + third + "\"}'");
        JSONArray files = resultArray("export");
        assertEquals(2, files.length());
        assertEquals("a.jpg", files.getJSONObject(0).getString("fileName"));
        assertEquals("c.jpg", files.getJSONObject(1).getString("fileName"));
        StorageUtil.getLocalFile("export").delete();
        // Without ids, every photo row is listed.
        shell("am broadcast -a action.export --es data '{\"currentModule\":\"photo\"}'");
        assertEquals(3, resultArray("export").length());

        String path = device.file("/sdcard/DCIM/b.jpg").getPath();
        shell("am broadcast -a action.export.file --es data '{\"path\":\"" + path + "\"}'");
        assertEquals(path, resultArray("exportFile").getJSONObject(0).getString("path"));

        String dcim = device.file("/sdcard/DCIM").getPath();
        // Deleting the folder succeeds once and removes it along with its files. A second try on
        // the gone path reports false.
        assertTrue(importResult("am broadcast -a action.delete.file --es data '{\"path\":\"" + dcim + "\"}'", "deleteFile").getBoolean("result"));
        assertFalse(new File(dcim).exists());
        assertFalse(importResult("am broadcast -a action.delete.file --es data '{\"path\":\"" + dcim + "\"}'", "deleteFile").getBoolean("result"));
    }
}
