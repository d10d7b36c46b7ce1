/*
 * Static media helpers: key-sorting a map of ImageItem lists, asking the system to rescan storage
 * after file changes, and mapping a file name's extension to a MIME type.
 */
package com.quameria.phonehelper.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.quameria.phonehelper.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MediaUtils {

    public interface CountInterface {
        void callback(int count);
    }
    private static final String TAG = MediaUtils.class.getSimpleName();
    /**
     * 使用Map按key进行排序
     */
    public static Map<Integer, ArrayList<ImageItem>> sortMapByKey(Map<Integer, ArrayList<ImageItem>> map) {
        // A null or empty map is returned as is, not copied into a sorted one.
        if (map == null || map.isEmpty()) {
            return map;
        }
        // Key order comes entirely from Util.MapKeyComparator; the TreeMap copy leaves the input
        // map unchanged.
        Map<Integer, ArrayList<ImageItem>> sortMap = new TreeMap<>(new Util.MapKeyComparator());

        sortMap.putAll(map);

        return sortMap;
    }

    /**
     * 扫描外部存储和指定文件，刷新媒体库
     */
    public static void updateFileFromDatabase(Context context, File file) {
        // From KitKat on, apps cannot send the media-mounted broadcast. Newer versions therefore
        // scan the storage root and the given file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Scans the external storage root first and then the given file, with no completion
            // handling in either case.
            String[] pathStr = {Environment.getExternalStorageDirectory().toString() };
            MediaScannerConnection.scanFile(context, pathStr, null, null);
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String s, Uri uri) {
                }
            });
        } else {
            // On older versions one broadcast for the whole external storage replaces both scans.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
    /**
     * 根据文件的后缀获取文件类型
     */
    public static String getMimeType(String fileName){

        //统一将大写字母转成小写字母
        String ext = fileName.toLowerCase();

        // Both ".jpeg" and ".jpg" map to "image/jpeg".
        if (ext.endsWith(".jpeg")) {
            return "image/jpeg";
        }else if (ext.endsWith(".jpg")) {
            return "image/jpeg";
        }else if (ext.endsWith(".png")) {
            return "image/png";
        }else if (ext.endsWith(".gif")) {
            return "image/gif";
        }else if (ext.endsWith(".mp4")) {
            return "video/mp4";
        }else if (ext.endsWith(".mp3")) {
            return "audio/x-mpeg";
        }else if (ext.endsWith(".avi")) {
            return "video/x-msvideo";
        }
        // Any other extension, or a name with no extension, gives null.
        return null;
    }
}
