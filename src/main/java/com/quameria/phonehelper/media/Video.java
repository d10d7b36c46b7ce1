/*
 * Reads the device's external video table in MediaStore through a ContentResolver and turns the
 * rows into counts, File lists, month-keyed maps or JSON arrays of video metadata, some with
 * base64 thumbnails. Deletion removes MediaStore rows by ID in one batched
 * ContentProviderOperation call against MediaStore.AUTHORITY. The instance methods use the Context
 * given to the constructor, and the two static methods take their own. Each method opens and
 * closes its own cursors, so the calls can run in any order. Video IDs are passed in as one
 * string, separated by colons.
 */
package com.quameria.phonehelper.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import com.quameria.phonehelper.utils.ImgUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    /**
     * Month key pattern. A video taken in March 2024 formats to "202403", which is then parsed to
     * the int 202403 and used as a map key.
     */
    private static final String YYYY_MM_FORMAT = "yyyyMM";
    /**
     * Day key pattern. Its first six characters are always the month key, so "20240315" yields
     * month 202403.
     */
    private static final String YYYY_MM_DD_FORMAT = "yyyyMMdd";
    private static final String TAG = Video.class.getSimpleName();
    /**
     * The only state in the class. It supplies the ContentResolver for every instance method.
     */
    private Context context;
    public Video(Context context) {
        this.context = context;
    }
    //获取全部视频总数
    public int getTotalCount(){
        // Stays 0 when the provider returns a null cursor.
        int retVal = 0;
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Only _ID is projected because only the row count is used. The sort order does not change
        // the count.
        String[] proj = {MediaStore.Video.Media._ID};

        ContentResolver mContentResolver = context.getContentResolver();
        Cursor  mCursor = mContentResolver.query(mVideoUri,
                proj,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if(mCursor!=null){
            retVal = mCursor.getCount();
            mCursor.close();
        }
        return retVal;
    }
    /*
     * 获取全部指定ID的文件信息
     * */
    public static List<File> getFiles(Context context, String fileIdStr) {

        List<File> fileList = new ArrayList<>();

        File fileTemp;
        // "12:15" gives the two IDs "12" and "15". An empty input gives one empty ID, which
        // matches no row.
        String[] fileIds = fileIdStr.split(":");

        Cursor mCursor;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Video.Media.DATA};
        String path = null;

        for(int i=0;i<fileIds.length;i++){
            // One query is run per ID, so the result follows the order of the input IDs. An ID
            // with no row is skipped silently, and a repeated ID adds the same file twice.
            mCursor = cr.query(uri,
                    projection,
                    MediaStore.Video.Media._ID+"=? ",
                    new String[] {fileIds[i]},
                    null);

            // moveToFirst is false when the ID matches no row, and nothing is added in that case.
            if(mCursor!=null&&mCursor.moveToFirst()){
                path = mCursor.getString
                        (mCursor.getColumnIndex(MediaStore.Video.Media.DATA));

                // Rows whose DATA column is null are skipped rather than turned into a File.
                if(path!=null){
                    try {
                        fileTemp = new File(path);
                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The cursor is closed on every pass, whether or not a row was found, so no cursor
            // outlives its iteration.
            if(mCursor!=null)
                mCursor.close();
        }
        return fileList;
    }
    /*
     * 获取所有文件信息
     * */
    public static List<File> getAllFiles(Context context) {

        List<File> fileList = new ArrayList<>();

        File fileTemp;
        Cursor mCursor;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Video.Media.DATA};
        String path = null;

        // With no selection and no sort order, every video row is returned in the provider's
        // default order.
        mCursor = cr.query(uri,
                projection,
                null,
                null,
                null);

        // An empty table makes moveToFirst false, and the method then returns an empty list.
        if(mCursor.moveToFirst()){
            do{
                path = mCursor.getString
                        (mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                if(path!=null){
                    try {
                        fileTemp = new File(path);
                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }while (mCursor.moveToNext());
        }

        if(mCursor!=null)
            mCursor.close();
        return fileList;
    }

    public boolean deleteFile(String filePath){

        // The argument is split on ":" and each part is used as an _id in the delete selection, so
        // "7:9" deletes the rows with IDs 7 and 9.
        String[] files = filePath.split(":");

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Each ID becomes its own delete operation, and all of them are sent to the provider in a
        // single applyBatch call.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        for(String file : files){
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                    .withSelection("_id =? ", new String[] {file}).build();
            operationList.add(contentProviderOperation);
        }
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
            // Success means only that the results array is non-empty. The per-operation row counts
            // are not checked, so an ID that matched nothing still gives true.
            return results.length > 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the batch, such as a permission or operation failure, is logged
            // and reported as false.
            return false;
        }
    }
    /**
     * Deletes every video row from MediaStore, then runs the StorageUtil directory steps, then
     * makes sure the Movies directory exists again.
     */
    public void delAllFile()  {

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor  cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Video.Media._ID},
                null,
                null,
                null);

        Log.i(TAG, "delAllFile: length:"+cursor.getCount());
        ArrayList<ContentProviderOperation> operationList
                = new ArrayList<>();
        if(cursor.moveToFirst()){
            try {
                do {
                    // Column 0 is _ID, the only column in the projection.
                    String id = cursor.getString(0);
                    ContentProviderOperation op =
                            ContentProviderOperation.newDelete(uri)
                                    .withSelection("_id =? ", new String[] {id})
                                    .build();
                    operationList.add(op);
                }while (cursor.moveToNext());

                // The operations are all collected before the single batch is applied. If the
                // batch throws, the exception is logged and the directory steps below still run.
                context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed either in this finally block or in the else branch, so both
                // paths release it.
                if(cursor != null)
                    cursor.close();
            }
        }else{
            cursor.close();
        }

        // These file-system steps run whether or not the MediaStore batch succeeded or found any
        // rows.
        StorageUtil.deleteDir("Movies");
        //删除杂乱文件夹
        StorageUtil.delFile(new File("/storage/emulated/0/Samsung/Movies"));
        // The path comes from StorageUtil for "Movies". If nothing exists there after the
        // deletions, the directory is recreated.
        String moviesPath = StorageUtil.getSdcardFilePath("Movies");
        File moviesDir = new File(moviesPath);
        if(!moviesDir.exists()){
            // mkdir creates only the last path segment, and its boolean result is ignored.
            moviesDir.mkdir();
        }


    }

    /**
     * Groups video IDs by the month they were taken. Each map key is a yyyyMM int, and each value
     * lists that month's items with only id, dateTaken and dateTakenTag filled in.
     */
    public Map<Integer, ArrayList<ImageItem>> getVideosSourceMap() {
        Map<Integer,ArrayList<ImageItem>> itemMap = new HashMap<>();

        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        // Column 0 is the ID and column 1 is the date-taken milliseconds. The reads below rely on
        // that order.
        String[] projection = new String[]{MediaStore.Video.Media._ID,MediaStore.Images.Media.DATE_TAKEN};

        Cursor mCursor = mContentResolver.query(mVideoUri,projection,null, null,MediaStore.Video.Media.DATE_TAKEN + " desc");
        if(mCursor!=null){
            Log.i(TAG, "getVideos: count:"+mCursor.getCount());
            try {
                while (mCursor.moveToNext()) {
                    int id = mCursor.getInt(0);
                    long dateTaken = mCursor.getLong(1);
                    // The milliseconds are formatted in the device's default time zone, so a video
                    // taken near midnight at the end of a month can land in either month depending
                    // on the zone.
                    String dateTagStr = DateFormat.format(YYYY_MM_FORMAT,dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr);
                    Log.i(TAG,"dateTaken:"+dateTaken+"  dateTag："+dateTag+"   dateTagstr:"+dateTagStr);
                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;

                    // Each month's list is created on its first item. Items within a list keep the
                    // query's newest-first order.
                    if (itemMap.get(dateTag) == null)      	{
                        itemMap.put(dateTag, new ArrayList<ImageItem>());  //该月无日期，创建该月的日期项
                    }

                    itemMap.get(dateTag).add(item);            //日期链表中添加时间项
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mCursor.close();
            }
        }

        Log.i(TAG, "getVideos: itemMap:"+ itemMap.toString());
        // The map is a HashMap, so its key order is unspecified and callers must sort it if order
        // matters.
        return itemMap;
    }
    //获取按月分组的视频集合
    public JSONArray getVideosMonthDaySet(){
        JSONArray videos = new JSONArray();

        Map<Integer,ArrayList<ImageItem>> itemMap = new HashMap<>();

        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        String[] projection = new String[]{
                MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN,MediaStore.Video.Media.MIME_TYPE,MediaStore.Video.Media.DURATION
        };

        // Newest-first order from DATE_TAKEN desc carries into each month's list and then into
        // each day's list.
        Cursor mCursor = mContentResolver.query(mVideoUri,projection,null, null,MediaStore.Video.Media.DATE_TAKEN + " desc");
        if(mCursor!=null){
            Log.i(TAG, "getVideos: count:"+mCursor.getCount());
            try {
                while (mCursor.moveToNext()) {

                    int id = mCursor.getInt(0);
                    String path = mCursor.getString(1);
                    String name = mCursor.getString(2);
                    long size = mCursor.getLong(3);
                    long dateTaken = mCursor.getLong(4);
                    String type = mCursor.getString(5);
                    int duration = mCursor.getInt(6);

                    String dateTagStr = DateFormat.format(YYYY_MM_DD_FORMAT,dateTaken).toString();
                    // dateTakenTag keeps the full day string, for example "20240315". Only its
                    // first six characters, 202403, become the month key.
                    Integer dateTag = Integer.parseInt(dateTagStr.substring(0,6));
                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.path = path;
                    item.size = size;
                    // Produces the size as locale-aware readable text next to the raw byte count.
                    item.showSize = Formatter.formatFileSize(context, size);
                    item.name = name;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;
                    item.type = type;
                    item.duration = duration;
                    if (itemMap.get(dateTag) == null)      	{
                        itemMap.put(dateTag, new ArrayList<ImageItem>());  //该月无日期，创建该月的日期项
                    }

                    itemMap.get(dateTag).add(item);            //日期链表中添加时间项
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mCursor.close();
            }
        }
        // The order of months in the output follows the map returned by MediaUtils.sortMapByKey,
        // because a HashMap has no order of its own.
        Map<Integer,ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(itemMap);
        //按月日示视频集合
        try {
            for (Map.Entry<Integer,ArrayList<ImageItem>> entry : rmap.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                JSONArray dayArr = new JSONArray();
                // 对天分类
                ArrayList<ImageItem> monthImageItems = entry.getValue();
                Map<Integer,ArrayList<ImageItem>> dayImageMap = new HashMap<>();
               for(int j=0;j<monthImageItems.size();j++){
                   ImageItem imageItem = monthImageItems.get(j);
                   // The full eight-digit tag is parsed as the day key. Values up to 99991231 fit
                   // in an int.
                   Integer dayTag = Integer.parseInt(imageItem.dateTakenTag);
                   if (dayImageMap.get(dayTag) == null)      	{
                       dayImageMap.put(dayTag, new ArrayList<ImageItem>());  //该日无数据，创建该日的列表
                   }

                   dayImageMap.get(dayTag).add(imageItem);
               }
               // Days inside a month are ordered in the same way as the months, through
               // MediaUtils.sortMapByKey.
               Map<Integer,ArrayList<ImageItem>> dayImageMapOrder = MediaUtils.sortMapByKey(dayImageMap);
                for (Map.Entry<Integer,ArrayList<ImageItem>> oneDayentry : dayImageMapOrder.entrySet()) {
                    JSONArray oneDayImages = new JSONArray();
                    JSONObject oneDay = new JSONObject();
                    ArrayList<ImageItem> dayimageItems = oneDayentry.getValue();
                    for (int j=0;j<dayimageItems.size();j++) {
                        ImageItem dayImageItem = dayimageItems.get(j);
                        // Each video in the day array is whatever ImageItem.getJsonObj produces.
                        oneDayImages.put(dayImageItem.getJsonObj());
                    }
                    oneDay.put("time",oneDayentry.getKey());
                    oneDay.put("images",oneDayImages);
                    dayArr.put(oneDay);
                }
                JSONObject monthObj = new JSONObject();
                monthObj.put("time", entry.getKey());
                monthObj.put("days",dayArr);
                // A month object is appended only after all of its day objects are built.
                videos.put(monthObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getVideos: videos:"+videos.toString());
        return videos;
    }


    /**
     * Returns videos whose date-taken falls within an inclusive range, newest first. With
     * startDate 1000 and endDate 2000, the values 1000 and 2000 both match. Thumbnails are
     * included only when showPic is true.
     */
    public JSONArray getVideoSet(long startDate, long endDate, boolean showPic) {
        Log.i(TAG, "getPhotoSet: startDate:"+startDate+"  endDate:"+endDate+"  showPic:"+showPic);
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[]{MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA ,MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,MediaStore.Video.Media.DISPLAY_NAME,  MediaStore.Video.Media.SIZE,MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE,MediaStore.Video.Media.DATE_TAKEN};
        // The selection reads as startDate <= DATE_TAKEN and DATE_TAKEN <= endDate. Both bounds
        // are bound as string arguments in that order.
        String selection = MediaStore.Video.Media.DATE_TAKEN +">=? AND ?>=" + MediaStore.Video.Media.DATE_TAKEN ;
        String[] selectionArgs={""+startDate,""+endDate};
        Cursor cur = cr.query( videoUri,  projection,selection,selectionArgs,MediaStore.Video.Media.DATE_TAKEN + " desc");
        JSONArray videos = new JSONArray();
        // A null cursor yields an empty array instead of an exception.
        if(cur==null) {
            Log.i(TAG, "getAllVideos: "+videos.toString());
            return videos;
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        try {
            while (cur.moveToNext()) {
                JSONObject info = new JSONObject();
                // Each field is read by column name through getColumnIndex, so the read does not
                // depend on positions in the projection.
                int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                String path = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                int duration = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
                long size = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.SIZE));
                long dateTaken = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                String name = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                String type = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                // When showPic is false, the JSON object never gets a "thumb" key.
                if(showPic) {
                    // 获取视频的缩略图
                    Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                            id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    String[] thumbColumns = {
                            MediaStore.Video.Thumbnails._ID,
                            MediaStore.Video.Thumbnails.DATA
                    };
                    ContentResolver cr_thumb = context.getContentResolver();
                    String where_thumb = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                    String[] args_thumb = {id+""};
                    String thumbPath = "";
                    // Thumbnail rows are looked up by VIDEO_ID. If several rows exist, the loop
                    // keeps the last row's DATA path. If none exist, thumbPath stays empty and no
                    // image is loaded.
                    Cursor openCursor = cr_thumb.query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            thumbColumns,
                            where_thumb,
                            args_thumb, null);
                    while (openCursor.moveToNext()){
                        thumbPath = openCursor.getString(openCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    }openCursor.close();
                    String imgBase64 = null;
                    // Both a null path and an empty path skip loading, so the thumb stays null.
                    if(thumbPath!=null&&!TextUtils.isEmpty(thumbPath)) {
                        try {
                            File thumbImg = new File(thumbPath);
                            Log.i(TAG, "getAllVideos: thumbImg:" + thumbImg);
                            Uri uri = Uri.fromFile(thumbImg);
                            // The thumbnail file is decoded into a bitmap, which replaces the one
                            // from getThumbnail. ImgUtil then compresses it with the arguments 50,
                            // 100 and 100 and prefixes the result as a PNG data URI.
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                            if (bitmap != null) {
                                imgBase64 = "data:image/png;base64," +ImgUtil.compressBitmapToBase64(bitmap, 50, 100, 100);
                                // The bitmap is recycled right after encoding to free its pixel
                                // memory, so it must not be used after this line.
                                bitmap.recycle();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // With org.json, putting a null value removes the key, so videos without a
                    // thumbnail have no "thumb" field at all.
                    info.put("thumb", imgBase64);
                }
                info.put("id", id);
                info.put("duration", duration);
                info.put("path", path);
                info.put("size", size);
                info.put("showSize", Formatter.formatFileSize(context, size));
                info.put("name", name);
                info.put("type", type);
                // "taken" holds the raw date-taken milliseconds used by the range filter.
                info.put("taken", dateTaken);
                videos.put(info);
            }
        } catch (JSONException e) {
            // A JSONException ends the loop and returns the videos collected so far. The finally
            // block still closes the cursor.
            e.printStackTrace();
        } finally {
            cur.close();
        }
        Log.i(TAG, "getAllVideos: "+videos.toString());
        return videos;
    }
    //获取所有视频信息
    public JSONArray getAllVideos() {
        // Unlike getVideoSet, this lists every video newest-modified first and always tries to
        // attach a thumbnail, with no date filter. The JSON omits "type" and "taken".
        JSONArray videos = new JSONArray();
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;


        // DATE_MODIFIED is projected but not read. The rows are only sorted by it.
        String[] proj = {MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA ,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATE_MODIFIED};

        ContentResolver mContentResolver = context.getContentResolver();
        Cursor  mCursor = mContentResolver.query(mVideoUri,
                proj,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if(mCursor==null) {
            Log.i(TAG, "getAllVideos: "+videos.toString());
            return videos;
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        try {
            while (mCursor.moveToNext()) {
                JSONObject info = new JSONObject();
                // 获取视频的id
                int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                // 获取视频的缩略图
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver,
                        id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                String[] thumbColumns = {
                        MediaStore.Video.Thumbnails._ID,
                        MediaStore.Video.Thumbnails.DATA
                };
                ContentResolver cr_thumb = context.getContentResolver();
                String where_thumb = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                String[] args_thumb = {id+""};
                String thumbPath = "";
                Cursor openCursor = cr_thumb.query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbColumns,
                        where_thumb,
                        args_thumb, null);
                // Each inner cursor is closed right after its loop, so only the outer cursor stays
                // open for the whole method.
                while (openCursor.moveToNext()){
                    thumbPath = openCursor.getString(openCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }openCursor.close();
                String imgBase64 = null;
                if(thumbPath!=null&&!TextUtils.isEmpty(thumbPath)) {
                    try {
                        File thumbImg = new File(thumbPath);
                        Log.i(TAG, "getAllVideos: thumbImg:" + thumbImg);
                        Uri uri = Uri.fromFile(thumbImg);
                        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                        if (bitmap != null) {
                            imgBase64 = "data:image/png;base64," +ImgUtil.compressBitmapToBase64(bitmap, 50, 100, 100);
                            bitmap.recycle();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                info.put("id", id);
                info.put("duration", duration);
                // A null thumbnail removes the key here too, so only videos with a decoded
                // thumbnail carry "thumb".
                info.put("thumb", imgBase64);
                info.put("path", path);
                info.put("size", size);
                info.put("showSize", Formatter.formatFileSize(context, size));
                info.put("name", name);
                videos.put(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The outer cursor is closed even when a JSONException stops the loop part-way.
            mCursor.close();
        }
        Log.i(TAG, "getAllVideos: "+videos.toString());
        return videos;
    }
}
