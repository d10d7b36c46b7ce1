/*
 * Reads the device's external image table through MediaStore and turns the rows into grouped or
 * flat JSON for callers, counts them, makes scaled thumbnails, resolves image ids to File objects
 * and deletes images. Every query goes through the ContentResolver of the Context given to the
 * constructor and closes its cursor once read. The two grouping methods bucket ImageItem rows
 * under an integer yyyyMM month key, order the buckets with MediaUtils.sortMapByKey, and then
 * split each month either into week ranges from DateUtil or into day buckets. The delete and
 * lookup methods take ids as one colon-separated string and use each piece as an _ID selection
 * argument.
 */
package com.quameria.phonehelper.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import com.quameria.phonehelper.utils.DateUtil;
import com.quameria.phonehelper.utils.ImgUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册
 */
public class Photo{

    /**
     * Log tag shared by every log call in the class.
     */
    private static final String TAG = Photo.class.getSimpleName();

    /**
     * Day pattern for DateFormat; the eight-digit result parses to an int whose first six digits
     * are the month key.
     */
    private static final String YYYY_MM_DD_FORMAT = "yyyyMMdd";
    /**
     * Month pattern: four year digits then two month digits, so comparing the parsed ints also
     * orders months by time.
     */
    private static final String YYYY_MM_FORMAT = "yyyyMM";

    /**
     * Source of the ContentResolver for every query and delete, and of the locale for
     * Formatter.formatFileSize.
     */
    private Context context;
    public Photo(Context context){
        this.context = context;
    }

    /**
     * 获得全部图片的源数据
     * 排序 dateTaken
     *
     * 注 直接区年份与月份
     * 不用去考虑假期与周的问题
     */
    public Map<Integer,ArrayList<ImageItem>> getPhotosSourceMap(){
        // Month key to images; each list keeps the cursor's newest-first order because rows are
        // appended as they are read.
        Map<Integer,ArrayList<ImageItem>> itemMap = new HashMap<>();

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
        };
        // Descending DATE_TAKEN order means the first item in each month bucket is that month's
        // newest photo.
        Cursor mCursor= contentResolver.query(imageUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
        if(mCursor != null ){
            Log.i(TAG, "getPhotos: count:"+mCursor.getCount());
            // Any exception thrown while reading rows ends the loop, and the buckets filled so far
            // are still returned.
            try {
                while(mCursor.moveToNext()){

                    // Positional reads: index 0 is _ID and index 1 is DATE_TAKEN, in projection
                    // order.
                    int id = mCursor.getInt(0);
                    long dateTaken = mCursor.getLong(1);

                    Log.i(TAG, "dateTaken:"+dateTaken);

                    // DateFormat.format with a millisecond value formats in the device's default
                    // time zone, so a photo taken near midnight at the end of a month can land in
                    // a different bucket depending on the zone.
                    String dateTagStr = DateFormat.format(YYYY_MM_FORMAT,dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr);

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;

                    // The bucket for a month is created on the first photo seen in that month.
                    if(itemMap.get(dateTag) == null){
                        itemMap.put(dateTag,new ArrayList<ImageItem>());
                    }
                    itemMap.get(dateTag).add(item);
                }
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                mCursor.close();
            }
        }
        Log.i(TAG, "getPhotos: itemMap:"+itemMap.toString());

        return itemMap;
    }

    /**
     * 对照片进行排序,根据拍摄时间
     */
    public JSONArray getPhotosMonthWeekSet(){
        // Result shape: one object per month with "time" set to the yyyyMM int and "weeks" set to
        // objects holding a week's start millis and its images.
        JSONArray photos = new JSONArray();

        Map<Integer,ArrayList<ImageItem>> itemMap = new HashMap<>();

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN,
        };
        // Same newest-first ordering as the month map; the week bounds below depend on it.
        Cursor mCursor= contentResolver.query(imageUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
        if(mCursor != null ){
            Log.i(TAG, "getPhotos: count:"+mCursor.getCount());
            try {
                while(mCursor.moveToNext()){

                    int id = mCursor.getInt(0);
                    String path = mCursor.getString(1);
                    String name = mCursor.getString(2);
                    // Size is read as an int, like the other size reads in this class.
                    int size = mCursor.getInt(3);
                    long dateTaken = mCursor.getLong(4);

                    Log.i(TAG, "dateTaken:"+dateTaken);

                    String dateTagStr = DateFormat.format(YYYY_MM_FORMAT,dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr);

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.path = path;
                    item.size = size;
                    item.name = name;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;


                    if(itemMap.get(dateTag) == null){
                        itemMap.put(dateTag,new ArrayList<ImageItem>());
                    }
                    itemMap.get(dateTag).add(item);
                }
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                mCursor.close();
            }
        }

        //排序
        Map<Integer,ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(itemMap);

        // A JSONException stops the remaining months, but months already put in photos are kept.
        try {
            Iterator<Map.Entry<Integer, ArrayList<ImageItem>>> iter = rmap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, ArrayList<ImageItem>> entry = iter.next();
                // Debug output to stdout in addition to the Log calls.
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());

                JSONArray weekArr = new JSONArray();

                ArrayList<ImageItem> value = entry.getValue();

                /**
                 * 时间需要的是周
                 */
                List<Long> list,endDateList;
                // For a month with photos from newest N to oldest O, starttime is N and endtime is
                // O, because the list is newest first.
                long starttime = 0;
                long endtime = 0;
                // With one photo, endtime is set one millisecond before it, so the two bounds
                // passed on are never equal.
                if(value.size() == 1){
                    starttime = value.get(0).dateTaken;
                    endtime = value.get(0).dateTaken-1;
                }else{
                    starttime = value.get(0).dateTaken;
                    endtime = value.get(value.size()-1).dateTaken;
                }
                list = new ArrayList<>();
                endDateList = new ArrayList<>();
                // Called as (oldest, newest). It fills list with range starts and endDateList with
                // range ends, and the two are read in parallel by index below.
                DateUtil.getIntervalTimeByWeek(endtime, starttime, list, endDateList);

                //开始时间和结束时间转化为 可是字符
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The loop bound comes from endDateList, so list must hold at least as many
                // entries.
                for (int i = 0; i < endDateList.size(); i++) {
                    Long beginL = list.get(i);
                    Long endL = endDateList.get(i);
                    String beginStr = sdf.format(new Date(beginL));
                    String endStr = sdf.format(new Date(endL));
                    System.out.println("第" + i + "段时间区间:" + beginStr + "-------" + endStr);

                    JSONObject oneWeek = new JSONObject();
                    JSONArray oneWeekImages = new JSONArray();
                    // Every range rescans the whole month list, so the work is ranges times photos
                    // for each month.
                    for (int j = 0; j < value.size(); j++) {
                        ImageItem imageItem = value.get(j);
                        // Both bounds are inclusive, so a photo taken exactly at a range's start
                        // or end millisecond counts in that range.
                        if (imageItem.dateTaken >= beginL && imageItem.dateTaken <= endL) {
                            oneWeekImages.put(imageItem.getJsonObj());
                        }
                    }

                    // A week's "time" is its start in epoch millis, while a month's "time" is the
                    // yyyyMM int.
                    oneWeek.put("time", beginL);
                    oneWeek.put("images", oneWeekImages);

                    weekArr.put(oneWeek);
                }

                JSONObject monthObj = new JSONObject();
                monthObj.put("time", entry.getKey());
                monthObj.put("weeks", weekArr);
                photos.put(monthObj);

                // Logs each month's week array as it is finished.
                Log.i(TAG, "initPhotoSet: weekArr:" + weekArr.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Full result logged before returning; an empty cursor yields an empty array.
        Log.i(TAG, "getPhotos: photos:"+photos.toString());

        return photos;
    }

    /**
     * 照片排序以月和天进行分类
     */
    public JSONArray getPhotosMonthDaySet(){
        // Result shape: one object per month with "time" set to yyyyMM and "days" set to objects
        // with "time" set to the yyyyMMdd int and "images".
        JSONArray photos = new JSONArray();

        /**
         * 获取全部源图片数据
         */
        Map<Integer,ArrayList<ImageItem>> itemMap = new HashMap<>();

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN,
        };
        // Rows arrive newest first, so the images inside each day bucket stay newest first.
        Cursor mCursor= contentResolver.query(imageUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
        if(mCursor != null ){
            try {
                // Any exception while reading rows stops the scan, and the partial month map is
                // still grouped and returned.
                while(mCursor.moveToNext()){

                    int id = mCursor.getInt(0);
                    String path = mCursor.getString(1);
                    String name = mCursor.getString(2);
                    int size = mCursor.getInt(3);
                    long dateTaken = mCursor.getLong(4);

                    // The eight-digit day string is kept in dateTakenTag, and its first six
                    // characters give the month key; the day grouping below parses this tag back.
                    String dayTagStr = DateFormat.format(YYYY_MM_DD_FORMAT,dateTaken).toString();
                    //表示月份
                    Integer monthTag = Integer.parseInt(dayTagStr.substring(0,6));

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.path = path;
                    item.size = size;
                    item.name = name;
                    item.dateTakenTag = dayTagStr;
                    item.id = id;


                    // Month buckets are created lazily, as in the other grouping method.
                    if(itemMap.get(monthTag) == null){
                        itemMap.put(monthTag,new ArrayList<ImageItem>());
                    }
                    itemMap.get(monthTag).add(item);
                }
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                mCursor.close();
            }
        }

        //排序
        Map<Integer,ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(itemMap);

        // A JSONException abandons the remaining months; finished months stay in photos.
        try {

            Iterator<Map.Entry<Integer, ArrayList<ImageItem>>> iter = rmap.entrySet().iterator();

            while (iter.hasNext()) {

                /**
                 * 月的遍历
                 */
                Map.Entry<Integer, ArrayList<ImageItem>> entry = iter.next();

                // Debug output to stdout.
                System.out.println("key = " + entry.getKey() + ", size = " + entry.getValue().size());

                JSONArray dayArr = new JSONArray();

                ArrayList<ImageItem> value = entry.getValue();
                // Second-level grouping: the month's images keyed by the full eight-digit day int.
                Map<Integer, ArrayList<ImageItem>> dayImageMap = new HashMap<>();
                //一次月份按天数进行排序
                for (int i = 0; i < value.size(); i++) {
                    ImageItem imageItem = value.get(i);
                    // This parse works only because this method stored the eight-digit tag.
                    Integer dayTag = Integer.parseInt(imageItem.dateTakenTag);

                    if (dayImageMap.get(dayTag) == null) {
                        dayImageMap.put(dayTag, new ArrayList<ImageItem>());
                    }
                    dayImageMap.get(dayTag).add(imageItem);
                }
                // Days are put in order by the same key sort that orders the months.
                Map<Integer, ArrayList<ImageItem>> dayImageMapOrder = MediaUtils.sortMapByKey(dayImageMap);

                /**
                 * 一天的日期
                 */
                Iterator<Map.Entry<Integer, ArrayList<ImageItem>>> iterByDay = dayImageMapOrder.entrySet().iterator();
                while (iterByDay.hasNext()) {

                    Map.Entry<Integer, ArrayList<ImageItem>> entryByDay = iterByDay.next();

                    // Images for one day, in the cursor's newest-first order.
                    JSONArray oneDayImages = new JSONArray();
                    JSONObject oneDay = new JSONObject();


                    ArrayList<ImageItem> dayItems = entryByDay.getValue();
                    for (int i = 0; i < dayItems.size(); i++) {
                        ImageItem dayImageItem = dayItems.get(i);
                        oneDayImages.put(dayImageItem.getJsonObj());
                    }

                    // The day's "time" is the yyyyMMdd int, not millis.
                    oneDay.put("time", entryByDay.getKey());
                    oneDay.put("images", oneDayImages);

                    dayArr.put(oneDay);
                }

                JSONObject monthObj = new JSONObject();
                // The month's "time" is the yyyyMM int key.
                monthObj.put("time", entry.getKey());
                monthObj.put("days", dayArr);
                photos.put(monthObj);

            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        // An empty array when the cursor is null or has no rows.
        return photos;
    }

    /**
     * 获取开始时间到结束时间的照片 startDate为ms为单位的时间
     */
    public JSONArray getPhotoSet(long startDate,long endDate,boolean showpic) {
        // Both bounds are epoch milliseconds, compared against DATE_TAKEN.
        Log.i(TAG, "getPhotoSet: startDate:"+startDate+"  endDate:"+endDate+"  showpic:"+showpic);
        JSONArray photos = new JSONArray();

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN,
        };

        // Selects rows where DATE_TAKEN >= startDate and endDate >= DATE_TAKEN, inclusive at both
        // ends; the bounds are bound as string arguments.
        String selection = MediaStore.Images.Media.DATE_TAKEN + ">=? AND ?>=" + MediaStore.Images.Media.DATE_TAKEN;
        String[] selectionArgs = new String[]{
                ""+startDate,""+endDate
        };

        // Newest photo first within the range.
        Cursor mCursor= contentResolver.query(imageUri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " desc");

        if(mCursor != null){

            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(2);

            // Only JSONException is caught here; any other exception leaves the method after the
            // finally block closes the cursor.
            try {
                while(mCursor.moveToNext()) {
                    JSONObject info = new JSONObject();
                    // Columns are looked up by name here, so the projection order does not matter.
                    String id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    long taken = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    // The "thumb" key is considered only when showpic is set. When the path is
                    // null or no thumbnail is produced, thumb stays null, and putting null into
                    // the JSONObject leaves the key out.
                    if (showpic) {
                        String thumb = null;
                        if(data != null  ){
                            try {
                                File fileTemp = new File(data);
                                //存入缩略图
                                Uri uriTemp = Uri.fromFile(fileTemp);
                                // A failed thumbnail step leaves thumb null but still adds the
                                // row's other fields.
                                Bitmap bitmap = ImgUtil.getThumbnail(context, uriTemp, 100);
                                if(bitmap != null){
                                    thumb = "data:image/png;base64," + ImgUtil.compressBitmapToBase64(bitmap, 50, 100, 100);
                                    // Recycled right after encoding to free its pixel memory; it
                                    // must not be used after this line.
                                    bitmap.recycle();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        info.put("thumb", thumb);
                    }
                    info.put("id", id);
                    info.put("path", data);
                    info.put("size", size);
                    // Human-readable form of the byte count, formatted for the context's locale.
                    info.put("showSize", Formatter.formatFileSize(context, size));
                    info.put("name", displayName);
                    // Raw DATE_TAKEN millis, so callers can regroup or format the rows themselves.
                    info.put("taken", taken);
                    photos.put(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }finally {

                mCursor.close();
            }

            Log.i(TAG, "getAllPhotos: "+photos.toString());

        }

        return photos;
    }

    /**
     * 获取所有的照片
     */
    public JSONArray getAllPhotos() {
        // Flat array over every image; unlike getPhotoSet it has no date filter and no "taken"
        // field.
        JSONArray photos = new JSONArray();

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE
        };
        // Ordered by DATE_ADDED rather than DATE_TAKEN, so the order can differ from the
        // date-grouped methods.
        Cursor mCursor= contentResolver.query(imageUri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");

        if(mCursor != null){

            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(2);

            try {
                // A thumbnail is decoded and encoded for every row, so the cost grows with the
                // size of the whole library.
                while(mCursor.moveToNext()) {
                    JSONObject info = new JSONObject();
                    String id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String thumb = null;
                    if(data != null  ){
                        try {
                            File fileTemp = new File(data);
                            //存入缩略图
                            Uri uriTemp = Uri.fromFile(fileTemp);
                            // Uses this class's own getThumbnail, which returns null when the
                            // image bounds can't be read.
                            Bitmap bitmap = getThumbnail(uriTemp, 100);
                            thumb = "data:image/png;base64," + ImgUtil.bitmapToBase64(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    info.put("id", id);
                    info.put("path", data);
                    // A null thumb leaves the "thumb" key out of the object.
                    info.put("thumb", thumb);
                    info.put("size", size);
                    // Same size formatting as getPhotoSet.
                    info.put("showSize", Formatter.formatFileSize(context, size));
                    info.put("name", displayName);
                    photos.put(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }finally {

                mCursor.close();
            }

            Log.i(TAG, "getAllPhotos: "+photos.toString());

        }

        return photos;
    }

    /**
     * 获取照片总数
     */
    public int getTotalCount() {
        // Stays 0 when the resolver returns a null cursor.
        int retVal=0;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID
        };
        Cursor mCursor= contentResolver.query(imageUri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if(mCursor != null){
            // Only the row count of the image table is used; the rows themselves are not read.
            retVal=mCursor.getCount();
            mCursor.close();
        }
        return retVal;
    }

    /**
     * 将照片转成缩略图
     */
    public Bitmap getThumbnail(Uri uri, int size) throws FileNotFoundException, IOException{
        // Two-pass decode: the first pass reads only the dimensions, and the stream is then closed
        // and reopened because the first decode has consumed it.
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // With bounds-only decoding, no pixel memory is allocated; only outWidth and outHeight are
        // filled.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // A dimension of -1 means the stream couldn't be decoded as an image, so null is returned.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }
        // The longest side is what gets compared with the requested size.
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        // The division is integer division, widened to double afterwards, so size must be
        // positive. Example: a 4000-pixel side with size 100 gives 40.0, while 150 with size 100
        // gives 1.0.
        double ratio = (originalSize > size) ? (originalSize / size) : 1.0;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Continuing the example, 40.0 becomes a sample size of 32, so the decoded long side is
        // 4000/32 = 125 pixels, which is at least the requested size.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = context.getContentResolver().openInputStream(uri);
        // May be null if the second decode fails.
        Bitmap sampled = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return sampled;
    }

    /**
     * 根据比例压缩图片
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Floors the ratio and keeps only its highest set bit, rounding down to a power of two.
        // For example 40.0 gives 32 and 3.0 gives 2; a ratio below 1 gives 0, which maps to 1.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) {
            return 1;
        } else {
            return k;
        }
    }

    /**
     * 删除照片文件流
     */
    public boolean deleteFile(String filePath) {
        // Despite its name, the argument is a colon-separated list of MediaStore _ID values, and
        // each one becomes its own delete operation.
        String[] files = filePath.split(":");

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (String file : files) {
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri).withSelection(MediaStore.Images.Media._ID + " =? ",
                    new String[]{file}).build();
            operationList.add(contentProviderOperation);
        }
        try {
            // applyBatch returns one result per operation, so a true result means the batch ran
            // without throwing, not that rows were removed; each result carries its own row count.
            ContentProviderResult[] results =  context.getContentResolver().applyBatch (MediaStore.AUTHORITY,operationList);
            return results.length > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves a colon-separated id list to File objects, running one query per id.
     */
    public static List<File> getFiles(Context context,String fileIdStr){
        List<File> fileList = new ArrayList<>();

        String[] fileIds = fileIdStr.split(":");

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media.DATA
        };

        for(int i = 0 ;i < fileIds.length;i++){
            Cursor mCursor = contentResolver.query(imageUri, projection, MediaStore.Images.Media._ID + " =? ", new String[]{fileIds[i]}, null);
            // The while loop with an unconditional break acts as an if: only the first row is
            // used, and an id with no row adds nothing. The returned list can therefore be shorter
            // than the id list; it follows the input order.
            while (mCursor.moveToFirst()) {
                String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if(data != null  ){
                    try {
                        // Building a File does not touch the disk, so whether the file exists is
                        // not checked.
                        File fileTemp = new File(data);
                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            if(mCursor != null){
                mCursor.close();
            }
        }
        return fileList;
    }


    /**
     * Returns a File for every image row whose DATA path is non-null, with no sort order
     * requested.
     */
    public static List<File> getAllFiles(Context context){
        List<File> fileList = new ArrayList<>();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media.DATA
        };

        Cursor mCursor = contentResolver.query(imageUri, projection, null,null, null);
        // Checking moveToFirst before the do-while loop skips an empty cursor without reading a
        // row.
        if(mCursor.moveToFirst()){
            do{
                String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if(data != null  ){
                    try {
                        File fileTemp = new File(data);
                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }while(mCursor.moveToNext());
        }

        if(mCursor != null){
            mCursor.close();
        }
        return fileList;
    }

    /**
     * Deletes every image row from MediaStore in one batch, then clears picture directories on
     * storage and makes sure a Pictures directory exists afterwards.
     */
    public void delAllFile(){
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver ().query(uri, new String[]{ MediaStore.Images.Media._ID }, null,
                null, null);
        // Logs how many image rows will be targeted.
        Log.i(TAG, "delAllFile: length:"+cursor.getCount());
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if(cursor.moveToFirst ()){
            try {
                do{
                    // Column 0 is _ID, the only column in the projection.
                    String id = cursor.getString (0);
                    ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete (uri).
                            withSelection (MediaStore.Images.Media._ID + " =? ", new String[]{ id }).build ();
                    operationList.add (contentProviderOperation);
                }while(cursor.moveToNext ());
                // The batch is applied once after all ids are collected; if it throws, the
                // exception is printed and the storage cleanup below still runs.
                context.getContentResolver ().applyBatch (MediaStore.AUTHORITY, operationList);
            } catch (Exception e) {
                e.printStackTrace ();
            }finally {
                if ( cursor != null ) {
                    cursor.close ();
                }
            }
        }else{
            // An empty cursor is closed here because the finally block covers only the non-empty
            // branch.
            cursor.close ();
        }
        // The storage cleanup runs whether or not the MediaStore batch succeeded.
        StorageUtil.deleteDir ("Pictures");
        StorageUtil.delFile (new File("/storage/emulated/0/Samsung/Pictures"));
        String picturesPath = StorageUtil.getSdcardFilePath ("Pictures");
        File picturesDir = new File (picturesPath);
        // mkdir creates only the last path component, so the parent directory must already exist.
        if(!picturesDir.exists ()){
            picturesDir.mkdir ();
        }
    }
}
