/*
 * Drives the media, device and storage features through broadcasts and checks the JSON result
 * files they produce. Covered are photo and video sets grouped by month, week and day, one-day
 * sets with thumbnails, music filtered by type and permission, device and app info, deletes,
 * rescans, the file-system tree and DateUtil's week split. Rows go straight into the media store
 * with set taken times, so each grouping can be checked against known dates.
 */
package com.quameria.phonehelper;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.quameria.phonehelper.activity.TestActivity;
import com.quameria.phonehelper.media.Photo;
import com.quameria.phonehelper.utils.DateUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MediaTest extends PhoneTest {

    @Test
    public void testActivityServesDeviceInfoAndDaySets() throws Exception {
        // Stops the running service before the activity starts. The activity's log must show
        // count:0, since no media has been inserted yet.
        device.service.onDestroy();
        Robolectric.buildActivity(TestActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("TestActivity").stream().anyMatch(log -> log.msg.contains("count:0")));
        long taken = day(2024, 3, 9);
        // A photo and a video are both taken at noon on 2024-03-09, so each day set for 20240309
        // holds exactly one item.
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.jpg", taken, "image/jpeg");
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/v.mp4", taken, "video/mp4");

        shell("am broadcast -a action.device.info");
        assertEquals(Build.MODEL, resultObject("deviceInfo").getString("MODEL"));
        shell("am broadcast -a phone.photo.set");
        // Only parsing is checked here: the result must exist and be a JSON array.
        resultArray("photoSet");
        shell("am broadcast -a phone.photo.set.one --es data '{\"dayTaken\":\"20240309\"}'");
        // The one-day result name joins the dayTaken value and the taken time in ms, matching
        // videoSetOne_<day>_<start>.
        assertEquals(1, resultObject("photoSetOne_20240309_" + taken).getJSONArray("data").length());
        shell("am broadcast -a phone.video.set");
        resultArray("videoSet");
        shell("am broadcast -a phone.video.set.one --es data '{\"dayTaken\":\"20240309\"}'");
        assertEquals(1, resultObject("videoSetOne_20240309_" + taken).getJSONArray("data").length());
    }

    @Test
    public void permissWriteSavesTheStateAndAsksWhenMissing() throws Exception {
        shell("am broadcast -a action.permiss.write");
        // With permission granted, the state is saved as the text true in a result file named
        // after the permission.
        assertEquals("true", device.awaitFile(WRITE_EXTERNAL_STORAGE));

        // Withdrawing the grant makes the app write false and send one more action.permiss
        // broadcast. The count taken before the broadcast shows exactly one is added.
        device.userGrants = false;
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        int asked = broadcasts("action.permiss").size();
        shell("am broadcast -a action.permiss.write");
        await(() -> "false".equals(StorageUtil.readToString(StorageUtil.getLocalFile(WRITE_EXTERNAL_STORAGE).getPath())));
        assertEquals(asked + 1, broadcasts("action.permiss").size());
    }

    @Test
    public void deviceInfoTellsModelAndStorage() throws Exception {
        shell("am broadcast -a action.device.info --es data '{\"isConnectionTask\":\"true\"}'");
        JSONObject info = resultObject("deviceInfo");
        assertEquals(Build.MODEL, info.getString("MODEL"));
        // Total sdcard bytes must be at least the available bytes, and the system partition must
        // have a positive size.
        assertTrue(info.getLong("TOTAL_SDCARD_SIZE") >= info.getLong("AVAIL_SDCARD_SIZE"));
        assertTrue(info.getLong("TOTAL_SYS_SIZE") > 0);

        // The old deviceInfo file is removed, so the next read sees the answer made with storage
        // removed.
        StorageUtil.getLocalFile("deviceInfo").delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shell("am broadcast -a action.device.info --es data '{}'");
        info = resultObject("deviceInfo");
        // With external storage not mounted, readSDCard gives an empty list. The result then holds
        // 0 total sdcard bytes while the system size still shows.
        assertEquals(0, info.getLong("TOTAL_SDCARD_SIZE"));
        assertTrue(info.getLong("TOTAL_SYS_SIZE") > 0);
    }

    @Test
    public void appsInfoListsTheInstalledNonSystemApps() throws Exception {
        // One plain package and one FLAG_SYSTEM package are installed; only the first may appear
        // in appsInfo.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.notes", 0));
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.system", ApplicationInfo.FLAG_SYSTEM));
        shell("am broadcast -a action.apps.info");
        String apps = resultArray("appsInfo").toString();
        assertTrue(apps.contains("\"packageName\":\"com.example.notes\""));
        assertFalse(apps.contains("com.example.system"));
    }

    /**
     * A minimal installed-package record. The name is set on both the package and its application
     * info, and both source paths point to one apk path under /data/app.
     */
    private static PackageInfo packageInfo(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/data/app/" + packageName + ".apk";
        return info;
    }

    @Test
    public void musicListsTheSongsOnlyWithStoragePermission() throws Exception {
        // An mp3 and an ogg are inserted, yet the list holds one song of type mp3, so the ogg is
        // left out.
        insertMedia(Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/a.mp3", day(2024, 1, 1), "audio/mpeg");
        insertMedia(Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/b.ogg", day(2024, 1, 2), "audio/ogg");
        shell("am broadcast -a phone.music");
        JSONArray songs = resultArray("music");
        assertEquals(1, songs.length());
        assertEquals("mp3", songs.getJSONObject(0).getString("type"));

        // With the grant withdrawn, the app must write no music result. The old file is deleted
        // first so noResult can see that.
        StorageUtil.getLocalFile("music").delete();
        device.userGrants = false;
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shell("am broadcast -a phone.music");
        assertTrue(noResult("music"));
    }

    @Test
    public void videoGivesEachMonthItsVideos() throws Exception {
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/a.mp4", day(2024, 3, 9), "video/mp4");
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/b.mp4", day(2024, 5, 6), "video/mp4");
        shell("am broadcast -a phone.video");
        // phone.video answers under the videoSet name with one entry per month, each holding a
        // data array. March 2024 comes first as 202403.
        JSONArray months = resultArray("videoSet");
        assertEquals(2, months.length());
        assertEquals(202403, months.getJSONObject(0).getInt("time"));
        assertEquals("a.mp4", months.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("name"));
    }

    @Test
    public void videoSetGroupsByMonthAndDayAndSetOneGivesThatDay() throws Exception {
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/a.mp4", day(2024, 3, 9), "video/mp4");
        // b is taken an hour after a on the same day, c later in March and d in December 2023.
        // That gives two months and, within March, two days.
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/b.mp4", day(2024, 3, 9) + 3600000, "video/mp4");
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/c.mp4", day(2024, 3, 20), "video/mp4");
        insertMedia(Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/d.mp4", day(2023, 12, 31), "video/mp4");
        // Every video row gets a size of 3,000,000,000 bytes, above the int maximum of
        // 2,147,483,647, so the result must carry sizes as long.
        ContentValues large = new ContentValues();
        large.put("_size", 3000000000L);
        app.getContentResolver().update(Video.Media.EXTERNAL_CONTENT_URI, large, null, null);
        shell("am broadcast -a phone.video.set");
        JSONArray months = resultArray("videoSet");
        // Months come in ascending order, so December 2023 precedes March 2024. Days within March
        // are ascending too, 20240309 before 20240320.
        assertEquals(202312, months.getJSONObject(0).getInt("time"));
        JSONArray march = months.getJSONObject(1).getJSONArray("days");
        assertEquals(20240309, march.getJSONObject(0).getInt("time"));
        assertEquals(2, march.getJSONObject(0).getJSONArray("images").length());
        assertEquals(3000000000L, march.getJSONObject(0).getJSONArray("images").getJSONObject(0).getLong("size"));
        assertEquals(20240320, march.getJSONObject(1).getInt("time"));

        shell("am broadcast -a phone.video.set.one --es data '{\"dayTaken\":\"20240309\"}'");
        JSONArray videos = resultObject("videoSetOne_20240309_" + day(2024, 3, 9)).getJSONArray("data");
        assertEquals(2, videos.length());
        // b.mp4, taken an hour later, comes first, so one day's videos are listed newest first.
        assertEquals("b.mp4", videos.getJSONObject(0).getString("name"));

        shell("am broadcast -a phone.video.set.one --es data '{\"dayTaken\":\"20240310\"}'");
        // After a day with no videos and a pause, the phonehelper listing is counted; the expected
        // count pins what that empty day adds to the folder.
        device.sleep(1500);
        assertEquals(1, shell("ls /sdcard/phonehelper").split("\n").length - 1);
    }

    @Test
    public void photoSetOneGivesThatDaysPhotosWithThumbnails() throws Exception {
        long taken = day(2024, 3, 9);
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.png", taken, "image/png");
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/b.jpg", day(2024, 5, 6), "image/jpeg");
        // a.png gets real 400x300 PNG content so a thumbnail can be made from it, while b.jpg
        // stays an empty file.
        try (FileOutputStream out = new FileOutputStream(device.file("/sdcard/DCIM/a.png"))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shell("am broadcast -a phone.photo.set");
        JSONArray months = resultArray("photoSet");
        assertEquals(2, months.length());
        // The first month's first day is 20240309, ahead of the May photo's month.
        assertEquals(20240309, months.getJSONObject(0).getJSONArray("days").getJSONObject(0).getInt("time"));

        shell("am broadcast -a phone.photo.set.one --es data '{\"dayTaken\":\"20240309\"}'");
        JSONArray photos = resultObject("photoSetOne_20240309_" + taken).getJSONArray("data");
        assertEquals(1, photos.length());
        // The thumbnail is given as a data URI with the PNG media type followed by Base64 text.
        assertTrue(photos.getJSONObject(0).getString("thumb").startsWith("data:image/png;base64,"));
    }

    @Test
    public void mediaDeleteRemovesTheRowsAndDeleteAllEmptiesPictures() throws Exception {
        long first = insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/a.jpg", day(2024, 1, 1), "image/jpeg");
        long second = insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/b.jpg", day(2024, 1, 2), "image/jpeg");
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/c.jpg", day(2024, 1, 3), "image/jpeg");
        Photo photo = new Photo(app);

        // With type unknown nothing is deleted. The half-second pause gives the app time to act
        // before the count is checked.
        shell("am broadcast -a phone.media.delete --es files " + first + ":" + second + " --es type unknown");
        device.sleep(500);
        assertEquals(3, photo.getTotalCount());
        shell("am broadcast -a phone.media.delete --es files " + first + ":" + second + " --es type photo");
        await(() -> photo.getTotalCount() == 1);
        // Only the third row, c.jpg, is left after deleting the first two ids.
        assertEquals("c.jpg", new File(Photo.getAllFiles(app).get(0).getPath()).getName());

        // Deleting all photos empties the media store and the Pictures folder, which itself
        // remains as an empty directory.
        shell("am broadcast -a action.photo.del.all");
        await(() -> photo.getTotalCount() == 0);
        await(() -> device.file("/sdcard/Pictures").isDirectory() && device.file("/sdcard/Pictures").list().length == 0);
        assertEquals(0, device.file("/sdcard/Pictures").list().length);
    }

    @Test
    public void mediaUpdateAndImportFinishHaveTheFileScanned() throws Exception {
        // The files exist on disk but have no media rows yet; only the app's rescans add them.
        for (String path : new String[]{"/sdcard/Pictures/a.jpg", "/sdcard/Pictures/c.jpg", "/sdcard/Music/b.mp3"}) {
            device.file(path).getParentFile().mkdirs();
            device.file(path).createNewFile();
        }
        // The path is a bare file name. With type photo, the file under Pictures is found and
        // counted.
        shell("am broadcast -a phone.media.update --es path a.jpg --es type photo");
        await(() -> new Photo(app).getTotalCount() == 1);
        // import.finish with module music gets b.mp3 under Music scanned into the audio table.
        shell("am broadcast -a action.import.finish --es data '{\"fileName\":\"b.mp3\",\"currentModule\":\"music\"}'");
        await(() -> new com.quameria.phonehelper.media.Audio(app).getTotalCount() == 1);
        // An unknown type adds nothing: after a second, a.jpg is still the only photo row.
        shell("am broadcast -a phone.media.update --es path c.jpg --es type unknown");
        device.sleep(1000);
        assertEquals(device.file("/sdcard/Pictures/a.jpg").getPath(), Photo.getAllFiles(app).get(0).getPath());
        assertEquals(1, new Photo(app).getTotalCount());
    }

    @Test
    public void filesystemGivesTheTreeOrOneLevelOfAPath() throws Exception {
        File docs = device.file("/sdcard/Docs");
        new File(docs, "old").mkdirs();
        new File(docs, "old/a.txt").createNewFile();
        // Without a path, the whole sdcard tree is written to a result named sdcard, reaching down
        // to a.txt two levels under Docs.
        shell("am broadcast -a action.filesystem --es data '{\"sdcard\":\"true\",\"system\":\"false\"}'");
        String tree = device.awaitFile("sdcard");
        assertTrue(tree.contains("\"label\":\"a.txt\""));

        // With a path, only that folder's direct children come back in the filesystem result, and
        // a child folder carries no children key.
        shell("am broadcast -a action.filesystem --es data '{\"sdcard\":\"true\",\"system\":\"false\",\"path\":\"" + docs + "\"}'");
        JSONArray children = resultObject("filesystem").getJSONArray("children");
        assertEquals(1, children.length());
        assertEquals("old", children.getJSONObject(0).getString("label"));
        assertFalse(children.getJSONObject(0).has("children"));
    }

    @Test
    public void photosByMonthAndWeekAllAndCounted() throws Exception {
        // 2024-03-04 is a Monday and 2024-03-13 is the Wednesday of the next week, so one month
        // holds two weeks, with a.jpg's week first.
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.jpg", day(2024, 3, 4), "image/jpeg");
        insertMedia(Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/b.jpg", day(2024, 3, 13), "image/jpeg");
        Photo photo = new Photo(app);
        JSONArray months = photo.getPhotosMonthWeekSet();
        assertEquals(1, months.length());
        JSONArray weeks = months.getJSONObject(0).getJSONArray("weeks");
        assertEquals(2, weeks.length());
        assertEquals("a.jpg", weeks.getJSONObject(0).getJSONArray("images").getJSONObject(0).getString("name"));
        assertEquals("b.jpg", weeks.getJSONObject(1).getJSONArray("images").getJSONObject(0).getString("name"));
        assertEquals(2, photo.getAllPhotos().length());
        assertEquals(2, photo.getTotalCount());
        // Only images were inserted, so the video list is empty.
        assertEquals(0, new com.quameria.phonehelper.media.Video(app).getAllVideos().length());
    }

    @Test
    public void weeksRunFromMondayToSundayWithinTheSpan() {
        List<Long> begins = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        // The span runs from noon on Wednesday 6 March to noon on Tuesday 19 March. monday and
        // nextMonday are the midnights of 11 and 18 March, as GregorianCalendar months count from
        // 0.
        long wednesday = day(2024, 3, 6);
        long tuesday = day(2024, 3, 19);
        long monday = new GregorianCalendar(2024, 2, 11).getTimeInMillis();
        long nextMonday = new GregorianCalendar(2024, 2, 18).getTimeInMillis();
        // Traced: Wednesday gives (4+5)%7 = 2 days from Monday, so the first week ends a ms before
        // 11 March. 11 March gives 0 and ends a ms before 18 March. The third week starts 18 March
        // and is cut at the Tuesday end.
        DateUtil.getIntervalTimeByWeek(wednesday, tuesday, begins, ends);
        assertEquals(List.of(wednesday, monday, nextMonday), begins);
        assertEquals(List.of(monday - 1, nextMonday - 1, tuesday), ends);

        begins.clear();
        ends.clear();
        // A span of one instant yields one week whose begin and end are both that instant.
        DateUtil.getIntervalTimeByWeek(wednesday, wednesday, begins, ends);
        assertEquals(List.of(wednesday), begins);
        assertEquals(List.of(wednesday), ends);
    }
}
