/*
 * Runs as a bound Android service that turns broadcast intents from the USB or Wi-Fi connection
 * side into work on phone data: SMS, contacts, call logs, photos, videos, music, apps, device info
 * and files. onCreate runs init, which prepares the singleton clients, registers the receivers and
 * the SMS observer, starts a one-second connection poll and starts the TaskManager. WifiReceiver
 * dispatches every request: it updates the shared static connectModel and isUsbConnected, then on
 * a fresh thread either enqueues a TaskManager task or runs a delete, import or media scan
 * directly. Write operations check their permission first, store the result locally, and on
 * refusal broadcast a permission request and tell the peer.
 */
package com.quameria.phonehelper.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.quameria.phonehelper.PhoneHelperActivity;
import com.quameria.phonehelper.bean.FileClient;
import com.quameria.phonehelper.bean.MessageClient;
import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.callLog.CallLogs;
import com.quameria.phonehelper.contacts.Contacts;
import com.quameria.phonehelper.media.Audio;
import com.quameria.phonehelper.media.ImageItem;
import com.quameria.phonehelper.media.MediaScanner;
import com.quameria.phonehelper.media.MediaUtils;
import com.quameria.phonehelper.media.Photo;
import com.quameria.phonehelper.media.Video;
import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.sms.SmsConstant;
import com.quameria.phonehelper.sms.SmsConversations;
import com.quameria.phonehelper.sms.SmsWriteUtil;
import com.quameria.phonehelper.taskManager.AppTask;
import com.quameria.phonehelper.taskManager.CallLogsTask;
import com.quameria.phonehelper.taskManager.ContactTask;
import com.quameria.phonehelper.taskManager.DeleteFileTask;
import com.quameria.phonehelper.taskManager.DeviceInfoTask;
import com.quameria.phonehelper.taskManager.ExportFileTask;
import com.quameria.phonehelper.taskManager.ExportTask;
import com.quameria.phonehelper.taskManager.FilesystemTask;
import com.quameria.phonehelper.taskManager.ImportContactTask;
import com.quameria.phonehelper.taskManager.ImportFileTask;
import com.quameria.phonehelper.taskManager.ImportSMSTask;
import com.quameria.phonehelper.taskManager.ImportScardFileTask;
import com.quameria.phonehelper.taskManager.MusicTask;
import com.quameria.phonehelper.taskManager.PhotoOneSetTask;
import com.quameria.phonehelper.taskManager.PhotoSetTask;
import com.quameria.phonehelper.taskManager.Priority;
import com.quameria.phonehelper.taskManager.PrivateDataSetTask;
import com.quameria.phonehelper.taskManager.SMSContactTask;
import com.quameria.phonehelper.taskManager.SMSSessionSetOneTask;
import com.quameria.phonehelper.taskManager.SMSSessionSetTask;
import com.quameria.phonehelper.taskManager.TaskManager;
import com.quameria.phonehelper.taskManager.VideoOneSetTask;
import com.quameria.phonehelper.taskManager.VideoSetTask;
import com.quameria.phonehelper.utils.FileUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind to get the instance through MyBinder. The service stops itself once all clients
 * unbind. All request handling goes through the WifiReceiver registered in registerBroatcast.
 */
public class FileService extends Service {
    private static final String TAG = FileService.class.getSimpleName();

    /**
     * wifi
     */
    public static final String ACTION_WIFI_CONNECT = "phone.wifi.ip.port";
    /**
     * Carries a JSON "data" extra whose "availPorts" value lists the file-transfer ports that
     * setUpFileClient connects to.
     */
    public static final String ACTION_WIFI_CLIENT = "action.wifi.client";
    /**
     * 连接状态
     */
    public static final String ACTION_CONNECT_STATUS = "action.connect.status";
    public static final String ACTION_CONNECT_STAMP = "action.connect.stamp";
    public static final String ACTION_CONNECT_MODEL = "action.connect.model";

    /**
     * Name of a local file, resolved through StorageUtil.getLocalFile, that onDestroy deletes if
     * it exists.
     */
    public static final String CONNECT_STAMP = "connect_stamp";
    /**
     * 连接方式
     */
    public static boolean isUsbConnected = false; // USB 是否有连接
    /**
     * Shared by every receiver thread and passed to each task when it is built. WifiReceiver only
     * ever stores "WIFI" or "USB" here. Checks use equals("USB") or startsWith("WIFI").
     */
    public static String connectModel = "USB";  //USB,WIFI


    /**
     * Request for private-data handling; the module it targets comes from "currentModule", read as
     * described in the PRIVATE_DATA_SET branch of WifiReceiver.
     */
    public static final String PRIVATE_DATA_SET = "private.data.set";
    public static final String ACTION_PRIVATE_DATA_SET = "action.private.data.set";


    /**
     * 设备信息
     */
    public static final String ACTION_DEVICE_INFO = "action.device.info";
    /**
     * Also sent to the peer as the "name" field when WifiReceiver reports the storage write
     * permission.
     */
    public static final String DEVICE_INFO = "deviceInfo";


    /**
     * 应用信息
     */
    public static final String ACTION_APPS_INFO = "action.apps.info";
    public static final String APPS_INFO = "appsInfo";
    /**
     * Registered with WifiReceiver together with the stop variant below, but neither has a
     * dispatch branch, so they only take part in the model and USB-flag updates at the top of
     * onReceive.
     */
    public static final String ACTION_MODIFY_APPS = "phone.modify.apps";
    public static final String ACTION_MODIFY_APPS_STOP = "phone.modify.apps.stop";


    /**
     * 音乐
     */
    public static final String ACTION_MUSIC = "phone.music";
    /**
     * Same string as MODULE_MUSIC, so a "music" value works both as a media name and as a module
     * type in updateMedia and delMedia.
     */
    public static final String MEDIA_MUSIC = "music";
    public static final String MODULE_MUSIC = "music";
    public static final String ACTION_MUSIC_DEL_ALL = "action.music.del.all";


    /**
     * 视频
     */
    public static final String ACTION_VIDEO = "phone.video";
    public static final String ACTION_VIDEO_SET = "phone.video.set";
    public static final String ACTION_VIDEO_SET_ONE = "phone.video.set.one";
    public static final String MEDIA_VIDEO = "video";
    public static final String MEDIA_VIDEO_SET = "videoSet";
    public static final String MEDIA_VIDEO_SET_ONE = "videoSetOne";
    public static final String MODULE_VIDEO = "video";
    public static final String ACTION_VIDEO_DEL_ALL = "action.video.del.all";

    /**
     * 图片
     */
    public static final String ACTION_PHOTO = "phone.photo";
    public static final String ACTION_PHOTO_SET = "phone.photo.set";
    public static final String ACTION_PHOTO_SET_ONE = "phone.photo.set.one";
    public static final String MEDIA_PHOTO = "photo";
    public static final String MEDIA_PHOTO_SET = "photoSet";
    public static final String MEDIA_PHOTO_SET_ONE = "photoSetOne";
    public static final String MODULE_PHOTO = "photo";
    public static final String ACTION_PHOTO_DEL_ALL = "action.photo.del.all";


    /**
     * 请求权限
     */
    public static final String ACTION_ACTIVITY_PERMISS = "action.permiss";
    //写入内存卡
    public static final String ACTION_PERMISS_WRITE = "action.permiss.write";
    //SMS
    public static final String ACTION_PERMISS_SMS = "action.permiss.sms";
    public static final String ACTION_PERMISS_SMS_LOCAL = "action.permiss.sms.local";
    /**
     * The platform permission names are reused as local storage keys: backupSMS stores the
     * READ_SMS check under this key, and delSMS/delAllSMS store the default-SMS-app check under
     * the WRITE_SMS key.
     */
    public static final String ACTION_PERMISS_SMS_READ = "android.permission.READ_SMS";
    public static final String ACTION_PERMISS_SMS_WRITE = "android.permission.WRITE_SMS";
    //Contact
    public static final String ACTION_PERMISS_CONTACT = "action.permiss.contact";
    //Call Logs
    public static final String ACTION_PERMISS_CALL = "action.permiss.call";
    public static final String ACTION_PERMISS_CALL_LOCAL = "action.permiss.call.local";


    /**
     * 简信
     */
    public static final String ACTION_SMS_DEL = "phone.sms.del"; //简信删除
    /**
     * ACTION_SMS_SESSION, ACTION_SMS_ONE_SESSION, ACTION_SMS_BACKUP, ACTION_SMS_DEL,
     * ACTION_SMS_DEL_ALL, ACTION_SMS_CONTACT and ACTION_PERMISS_SMS are registered in
     * registerBroatcast and dispatched by WifiReceiver. The finish, conversation and name
     * constants nearby are not referenced in this class.
     */
    public static final String ACTION_SMS_SESSION = "phone.sms.session"; //获取简信的会话列表
    public static final String ACTION_SMS_ONE_SESSION = "phone.sms.one.session"; //获取一个简信会的信息列表
    public static final String ACTION_SMS_SESSION_FINISH = "sms_session_finish";//简信会话结束
    public static final String ACTION_SMS_CONVERSATION = "sms_conversation"; //获取简信的会话
    public static final String ACTION_SMS_CONVERSATION_FINISH = "sms_conversation_finish";//简信打包完成
    public static final String ACTION_SMS_CONTACT = "action.sms.contact";
    public static final String SMS_SESSION_SET_ONE = "smsSessionSetOne";
    public static final String SMS_SESSION_SET = "smsSessionSet";
    public static final String ACTION_SMS_BACKUP = "phone.sms.backup";
    public static final String ACTION_SMS_DEL_ALL = "action.sms.del.all";
    public static final String SMS_DELETE = "smsDelete";
    public static final String SMS_IMPORT = "smsImport";
    public static final String ACTION_SMS_IMPORT = "phone.sms.import";
    public static final String SMS_CONTACT = "smsContact";
    /**
     * Module keys such as this one are compared against the "currentModule" field in importFile to
     * choose the import task type.
     */
    public static final String MODULE_SMS = "sms";

    /**
     * 通话记录
     */
    public static final String ACTION_CALL_LOG_BACKUP = "phone.call.log.backup";
    public static final String ACTION_CALL_LOG_IMPORT = "phone.call.log.import";
    public static final String ACTION_CALL_LOG = "action.call.log";
    public static final String ACTION_CALL_LOG_DEL = "action.call.log.del";
    public static final String ACTION_CALL_LOG_DEL_ALL = "action.call.log.del.all";
    /**
     * No branch in this class compares against this value. importFile treats it like any other
     * non-SMS, non-contact module and sends it to ImportFileTask.
     */
    public static final String MODULE_CALLLOG = "calllog";
    /**
     * 通讯录
     */
    public static final String ACTION_CONTACTS_SESSION = "phone.contacts.session";//获取通讯录的联系人列表
    public static final String ACTION_CONTACTS_SESSION_FINISH = "contacts_session_finish";//获取通讯录的联系人列表完成
    public static final String ACTION_CONTACTS_IMPORT = "phone.contacts.import";
    public static final String ACTION_CONTACTS_EXPORT = "phone.contacts.export";
    public static final String ACTION_CONTACTS_DEL_ALL = "action.contacts.del.all";
    public static final String ACTION_CONTACTS_DEL = "phone.contacts.del";
    public static final String CONTACT_IMPORT = "contactImport";
    public static final String CONTACT_Export = "contactExport";
    public static final String MODULE_CONTACT = "contact";

    /**
     * 存储系统
     */
    public static final String ACTION_FILESYSTEM = "action.filesystem";
    public static final String FILESYSTEM = "filesystem";
    /**
     * Not referenced in this class; the file-system flags come from the "sdcard" and "system"
     * fields of the request JSON instead.
     */
    public static final String FS_SDCARD = "sdcard";
    public static final String MODULE_FILESYSTEM = "filesystem";
    public static final String ACTION_EXPORT_FILE = "action.export.file";
    public static final String ACTION_DELETE_FILE = "action.delete.file";
    public static final String EXPORT_FILE = "exportFile";

    /**
     * app
     */
    public static final String MODULE_APP = "app";

    /**
     * 导出
     */
    public static final String ACTION_EXPORT = "action.export";
    public static final String EXPORT = "export";

    /**
     * 导入
     */
    public static final String ACTION_IMPORT = "action.import";


    /**
     * 上传文件
     */
    public static final String ACTION_IMPORT_SDCARD = "action.import.sdcard";

    /**
     * 上传文件完成
     */
    public static final String ACTION_IMPORT_FINISH = "action.import.finish";

    /**
     * 媒体文件导入完成后（视频，音频，照片）
     */
    public static final String ACTION_MEDIA_UPDATE = "phone.media.update";
    public static final String ACTION_MEDIA_DELETE = "phone.media.delete";


    /**
     * 内存不足
     */
    public static final String ACTION_FULL_SPACE = "action.full.space";

    /**
     * Built once per service, so every onBind call returns the same binder.
     */
    private final IBinder binder = new MyBinder();

    /**
     * Keeps listenConnection from subscribing a second interval timer if it is called again. It is
     * never reset.
     */
    private boolean isConnectionListening = false;
    /**
     * Set in onSubscribe and disposed in onDestroy, which stops the once-per-second input-device
     * poll.
     */
    private Disposable connectionTimer;
    private PowerManager pm = null;
    /**
     * Acquired once in onCreate with a timeout, so the system releases it on its own and nothing
     * here calls release.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiReceiver wifiReceiver;
    /**
     * The callback returns false for every message. The handler exists only so the SMS
     * ContentObserver has a thread to deliver onChange on.
     */
    private Handler handler;
    private SmsObserver smsObserver;
    private SmsReceiver smsReceiver;
    /**
     * Created in initMedia and used by updateMedia to scan newly imported files; getMediaScanner
     * also exposes it to bound clients.
     */
    private MediaScanner mediaScanner;


    private SmsConversations smsConversations;
    private Contacts contacts;
    private CallLogs callLogs;
    private Photo photo;
    private Video video;
    private Audio audio;
    private FileUtil fileUtil;

    /**
     * Cache of the month/day structure that PhotoSetTask hands to its finish listener.
     * initPhotoSetOne searches it. It stays an empty array until that task has finished once, so a
     * one-day request before then matches nothing.
     */
    private JSONArray photoSet = new JSONArray();
    /**
     * Video counterpart of photoSet, filled by the VideoSetTask finish listener and searched by
     * initVideoSetOne.
     */
    private JSONArray videoSet = new JSONArray();


    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });


        // getSystemService may return null, so the wake lock is only created when the PowerManager
        // is available.
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:mywakelocktag");
            // The 2000 ms timeout keeps the CPU awake briefly while init runs, and Android drops
            // the lock itself when the timeout ends.
            wakeLock.acquire(2000);
        }
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // No per-start work is done; all requests arrive as broadcasts, and the superclass decides
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes everything init registered: the dispatch receiver, both socket clients, the SMS
        // observer and the SMS receiver, then the connection poll.
        unregisterReceiver(wifiReceiver);
        MessageClient.getInstance().close();
        FileClient.getInstance().close();
        getContentResolver().unregisterContentObserver(smsObserver);
        unregisterReceiver(smsReceiver);
        if (connectionTimer != null) {
            connectionTimer.dispose();
        }

        // Removes the local file named CONNECT_STAMP when the service goes away.
        File connectionFile = StorageUtil.getLocalFile(CONNECT_STAMP);
        if (connectionFile.exists()) {
            StorageUtil.delFile(connectionFile);
        }

        // Passing -1 as start id asks the system to stop the service regardless of which start
        // request came last.
        stopSelf(-1);
    }

    private void init() {
        // Every session starts in USB mode; a later intent carrying a "model" extra of "WIFI"
        // switches it.
        connectModel = "USB";
        // The three singletons get their context before registerMsg and registerBroatcast, so any
        // broadcast that reaches WifiReceiver finds them ready.
        Task.getInstance().initContext(this);
        MessageClient.getInstance().initContext(this);
        FileClient.getInstance().initContext(this);

        registerMsg();
        registerBroatcast();

        listenConnection();

        // SMS, contact and call-log helpers are built after the receivers are registered, but
        // WifiReceiver only uses them from its worker threads.
        smsConversations = new SmsConversations(this);
        contacts = new Contacts(this);
        callLogs = new CallLogs(this);

        initMedia();

        // A null intent makes requestPermiss broadcast the generic ACTION_ACTIVITY_PERMISS request
        // at startup.
        requestPermiss(null);

        // Starts the task queue in USB mode. WifiReceiver calls start again when a Wi-Fi client
        // connects, when the connection status changes, or when device info asks for it.
        TaskManager.getInstance().start(false, connectModel);

        Log.i(TAG, "init: ----------->");
    }

    private void test() {
        Video video = new Video(this);
        video.getVideosMonthDaySet();
    }

    /**
     * The observer uses notifyForDescendants = true, so changes under child URIs of the SMS
     * content URI also reach onChange. The receiver listens for the platform SMS_RECEIVED
     * broadcast.
     */
    private void registerMsg() {
        smsObserver = new SmsObserver(handler);
        getContentResolver().registerContentObserver(SmsConstant.getInstance().SMS_CONTENT_URI, true, smsObserver);
        smsReceiver = new SmsReceiver();
        registerReceiver(smsReceiver, new IntentFilter(SmsReceiver.SMS_RECEIVED));
    }

    /**
     * One receiver instance handles the app's own request actions plus the platform media-scanner
     * and package added/removed broadcasts. Every action added here reaches
     * WifiReceiver.onReceive, which first updates connectModel and isUsbConnected.
     */
    private void registerBroatcast() {
        Log.i(TAG, "registerBroatcast: ");
        wifiReceiver = new WifiReceiver();
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(ACTION_WIFI_CONNECT);
        wifiFilter.addAction(ACTION_WIFI_CLIENT);
        wifiFilter.addAction(ACTION_CONNECT_STATUS);
        wifiFilter.addAction(ACTION_CONNECT_STAMP);

        //私有数据管理
        wifiFilter.addAction(ACTION_PRIVATE_DATA_SET);
        //应用信息
        wifiFilter.addAction(ACTION_APPS_INFO);
        wifiFilter.addAction(ACTION_MODIFY_APPS);
        wifiFilter.addAction(ACTION_MODIFY_APPS_STOP);

        //设备信息
        wifiFilter.addAction(ACTION_PERMISS_WRITE);
        wifiFilter.addAction(ACTION_DEVICE_INFO);

        //短信
        wifiFilter.addAction(ACTION_PERMISS_SMS);
        wifiFilter.addAction(ACTION_SMS_SESSION);
        wifiFilter.addAction(ACTION_SMS_ONE_SESSION);
        wifiFilter.addAction(ACTION_SMS_BACKUP);
        wifiFilter.addAction(ACTION_SMS_IMPORT);
        wifiFilter.addAction(ACTION_SMS_DEL);
        wifiFilter.addAction(ACTION_SMS_DEL_ALL);
        wifiFilter.addAction(ACTION_SMS_CONTACT);

        //通话记录
        wifiFilter.addAction(ACTION_CALL_LOG);
        wifiFilter.addAction(ACTION_CALL_LOG_DEL);
        wifiFilter.addAction(ACTION_CALL_LOG_DEL_ALL);
        wifiFilter.addAction(ACTION_PERMISS_CALL);
        wifiFilter.addAction(ACTION_CALL_LOG_BACKUP);
        wifiFilter.addAction(ACTION_CALL_LOG_IMPORT);
         //联系人
        wifiFilter.addAction(ACTION_PERMISS_CONTACT);
        wifiFilter.addAction(ACTION_CONTACTS_SESSION);
        wifiFilter.addAction(ACTION_CONTACTS_IMPORT);
        wifiFilter.addAction(ACTION_CONTACTS_EXPORT);
        wifiFilter.addAction(ACTION_CONTACTS_DEL);
        wifiFilter.addAction(ACTION_CONTACTS_DEL_ALL);


        //多媒体 music,video,img
        wifiFilter.addAction(ACTION_MUSIC);
        wifiFilter.addAction(ACTION_VIDEO);
        wifiFilter.addAction(ACTION_VIDEO_SET);
        wifiFilter.addAction(ACTION_VIDEO_SET_ONE);
        wifiFilter.addAction(ACTION_PHOTO);
        wifiFilter.addAction(ACTION_PHOTO_SET);
        wifiFilter.addAction(ACTION_PHOTO_SET_ONE);
        wifiFilter.addAction(ACTION_MUSIC_DEL_ALL);
        wifiFilter.addAction(ACTION_VIDEO_DEL_ALL);
        wifiFilter.addAction(ACTION_PHOTO_DEL_ALL);
        //导入
        wifiFilter.addAction(ACTION_IMPORT);
        wifiFilter.addAction(ACTION_IMPORT_SDCARD);
        wifiFilter.addAction(ACTION_IMPORT_FINISH);
        //导出
        wifiFilter.addAction(ACTION_EXPORT);
        wifiFilter.addAction(ACTION_EXPORT_FILE);
        wifiFilter.addAction(ACTION_DELETE_FILE);

        //存储系统
        wifiFilter.addAction(ACTION_FILESYSTEM);

        //media 数据库更新与删除
        wifiFilter.addAction(ACTION_MEDIA_DELETE);
        wifiFilter.addAction(ACTION_MEDIA_UPDATE);

        // 监听媒体扫描以及 APP 添加、删除
        wifiFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        wifiFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        wifiFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        wifiFilter.addAction(Intent.ACTION_PACKAGE_ADDED);


        // registerReceiver is called once per service lifetime, and onDestroy unregisters this
        // same instance.
        registerReceiver(wifiReceiver, wifiFilter);

    }

    /**
     * Callers pass a specific permission action, such as the SMS or call-log local ones with a
     * "type" extra. Null falls back to the generic activity permission request. The broadcast only
     * asks; it does not wait for a result.
     */
    private void requestPermiss(Intent intent) {
        if (intent == null) {
            intent = new Intent(ACTION_ACTIVITY_PERMISS);
        }
        sendBroadcast(intent);
    }

    public MediaScanner getMediaScanner() {
        return mediaScanner;
    }

    public class MyBinder extends Binder {
        public FileService getService() {
            return FileService.this;
        }
    }

    //判断应用内是否存在该 Activity
    public static boolean checkActivityAlive(Context context, String activity) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), activity);
        // resolveActivity with flags 0 returns null when this package has no activity with that
        // exact class name, so the method reports whether the component exists, not whether it is
        // running.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null;
    }

    /**
     * Polls once a second for input devices as a USB-disconnect signal. Example: WifiReceiver has
     * set isUsbConnected to true, and a later tick finds getInputDeviceIds() empty. The flag
     * becomes false and disConnect broadcasts once. Later empty ticks do nothing until some
     * non-connect intent sets the flag again.
     */
    private void listenConnection() {
        if (isConnectionListening) {
            return;
        }

        isConnectionListening = true;
        // The interval is subscribed on the io scheduler and observed on a new thread, so onNext
        // runs off the main thread. It touches only InputManager and the static flag.
        Observable timerService = Observable.interval(1000, TimeUnit.MILLISECONDS);
        timerService.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        // Keeping the Disposable is what lets onDestroy stop the interval, which
                        // would otherwise keep emitting after the service is gone.
                        connectionTimer = disposable;
                    }

                    @Override
                    public void onNext(@NonNull Long number) {

                        InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
                        int[] devices = im.getInputDeviceIds();
                        if (devices.length == 0) {
                            if (isUsbConnected) {
                                isUsbConnected = false;
                                disConnect(FileService.this);
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Static so USBBroadcastReceiver can call it without a service instance. The broadcast carries
     * model "USB", so WifiReceiver keeps USB mode and takes the ACTION_CONNECT_STATUS branch,
     * which restarts the TaskManager in USB mode.
     */
    private static void disConnect(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CONNECT_STATUS);
        intent.putExtra("model", "USB");
        intent.putExtra("status", "disconnect");
        context.sendBroadcast(intent);

        Log.i(TAG, "disConnect: ");
    }

    /**
     * The message client connects to the given host and port. The file client only gets the host
     * here. setUpFileClient connects it later to FileClient.getInstance().getIp() on each
     * advertised port.
     */
    private void connectServer(final String ip, final int port) {
        MessageClient.getInstance().connect(ip, port);
        FileClient.getInstance().initSocket(ip);
    }

    /**
     * Example: "6001|6002" splits on the literal pipe into ["6001","6002"]. initClient receives
     * the whole array, then connect runs once per port in that order. Each entry must be a decimal
     * integer, or Integer.valueOf throws NumberFormatException.
     */
    private void setUpFileClient(String clientPorts) {
        String[] ports = clientPorts.split("\\|");
        FileClient.getInstance().initClient(ports);
        Log.i(TAG, "setUpFileClient: clientPorts: " + clientPorts + "  port[0]: " + ports[0]);
        for (int i = 0; i < ports.length; i++) {
            Log.i(TAG, "setUpFileClient: port：" + ports[i]);
            FileClient.getInstance().connect(FileClient.getInstance().getIp(), Integer.valueOf(ports[i]));
        }
    }

    private void initAppInfoModule() {
        // Most module methods follow this pattern: build a task with the connectModel current at
        // enqueue time, mark it NEED_RESPONSE, give it MODULE_INFO priority and add it to the
        // TaskManager singleton.
        AppTask appTask = new AppTask(this, connectModel);
        appTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        appTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(appTask);
    }

    /**
     * These media helpers back both the listing code (initVideoSet) and the delete paths (delMedia
     * and the delAll methods). They must exist before any media broadcast is dispatched.
     */
    private void initMedia() {
        photo = new Photo(this);
        video = new Video(this);
        audio = new Audio(this);
        mediaScanner = new MediaScanner(this);
    }

    private void initMusicModule() {
        MusicTask musicTask = new MusicTask(this, connectModel);
        musicTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        musicTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(musicTask);
    }

    private void initVideo() {
        JSONArray videos = video.getAllVideos();

        JSONObject object = new JSONObject();

        try {
            object.put("type", "video");
            object.put("name", MEDIA_VIDEO);
            object.put("action", ACTION_VIDEO);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_VIDEO;
            content.object = object;

            StorageUtil.saveToLocal(this, content.taskName, videos.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for ACTION_VIDEO. It groups videos by integer key, sorts the groups with
     * MediaUtils.sortMapByKey, and builds {time, data} objects from getVideoSet. It saves the
     * array locally under "videoSet" and registers a Task entry with that name. A JSONException in
     * the loop keeps the objects added so far, and the save still runs.
     */
    private void initVideoSet() {
        JSONArray videos = new JSONArray();

        try {
            Map<Integer, ArrayList<ImageItem>> videoMap = video.getVideosSourceMap();
            Map<Integer, ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(videoMap);


            for (Map.Entry<Integer, ArrayList<ImageItem>> entry : rmap.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                ArrayList<ImageItem> videoItems = entry.getValue();
                JSONObject videoObj = new JSONObject();

                videoObj.put("time", entry.getKey());
                // For each group, the last item's dateTaken goes in the first argument and the
                // first item's in the second. The group must be non-empty, or get throws. Here
                // "time" is stored as the Integer key itself.
                videoObj.put("data", video.getVideoSet(videoItems.get(videoItems.size() - 1).dateTaken, videoItems.get(0).dateTaken, false));
                videos.put(videoObj);
                Log.i(TAG, "initVideoSet: videos:" + videos.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();

        try {
            object.put("type", "videoSet");
            object.put("name", "videoSet");
            object.put("action", ACTION_VIDEO_SET);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_VIDEO_SET;
            content.object = object;

            // The saved data and the Task entry share the same name, MEDIA_VIDEO_SET, so whatever
            // reads the Task entry can locate the saved array.
            StorageUtil.saveToLocal(this, content.taskName, videos.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initPhotoSet() {
        JSONArray photos = new JSONArray();
        try {
            Map<Integer, ArrayList<ImageItem>> imageMap = photo.getPhotosSourceMap();
            Map<Integer, ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(imageMap);
            for (Map.Entry<Integer, ArrayList<ImageItem>> entry : rmap.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                ArrayList<ImageItem> imageItems = entry.getValue();
                JSONObject photoObj = new JSONObject();

                photoObj.put("time", entry.getKey().toString());
                photoObj.put("data", photo.getPhotoSet(imageItems.get(imageItems.size() - 1).dateTaken, imageItems.get(0).dateTaken, false));
                photos.put(photoObj);
                Log.i(TAG, "initPhotoSet: photos:" + photos.toString());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject object = new JSONObject();

        try {
            object.put("name", MEDIA_PHOTO_SET);
            object.put("type", MEDIA_PHOTO_SET);
            object.put("action", ACTION_PHOTO_SET);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_PHOTO_SET;
            content.object = object;
            Log.i(TAG, "initPhotoSet: set:" + photos.toString());
            StorageUtil.saveToLocal(this, content.taskName, photos.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initPhoto() {
        JSONArray photos = photo.getAllPhotos();
        try {
            Map<Integer, ArrayList<ImageItem>> imageMap = photo.getPhotosSourceMap();
            for (Map.Entry<Integer, ArrayList<ImageItem>> entry : imageMap.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                ArrayList<ImageItem> imageItems = entry.getValue();
                JSONObject photoObj = new JSONObject();

                photoObj.put("time", entry.getKey());
                photoObj.put("data", photo.getPhotoSet(imageItems.get(imageItems.size() - 1).dateTaken, imageItems.get(0).dateTaken, true));
                photos.put(photoObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject object = new JSONObject();

        try {
            object.put("name", MEDIA_PHOTO);
            object.put("type", MEDIA_PHOTO);
            object.put("action", ACTION_PHOTO);

            Task.TaskContent content = new Task.TaskContent();
            content.taskName = MEDIA_PHOTO;
            content.object = object;

            StorageUtil.saveToLocal(this, content.taskName, photos.toString());
            Task.getInstance().add(content.taskName, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * sdcard and system default to false and path to null when the request JSON lacks them. The
     * task receives the values exactly as parsed.
     */
    private void initFilesystemModule(boolean sdcard, boolean system, String path) {
        FilesystemTask filesystemTask = new FilesystemTask(this, connectModel, sdcard, system, path);
        filesystemTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        filesystemTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(filesystemTask);
    }

    /**
     * The DeviceInfoTask is only enqueued when external-storage write is granted. If it is not
     * granted, nothing is queued and nothing is sent to the peer. When granted, the phonehelper
     * directory is created first; mkdir creates only the last path level.
     */
    private void initDeviceModule() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        Log.i(TAG, "run: isAllow:" + isAllow);
        if (isAllow) {
            String rootPath = StorageUtil.getSdcardFilePath("/phonehelper/");
            File rootDir = new File(rootPath);
            if (!rootDir.exists()) {
                rootDir.mkdir();
            }

            DeviceInfoTask deviceInfoTask = new DeviceInfoTask(this, connectModel);
            deviceInfoTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
            deviceInfoTask.setPriority(Priority.MODULE_INFO);
            TaskManager.getInstance().add(deviceInfoTask);
        }
    }

    private void initPhotoModule() {
        PhotoSetTask photoSetTask = new PhotoSetTask(this, connectModel);
        photoSetTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        photoSetTask.setPriority(Priority.MODULE_INFO);
        // The listener replaces the cache only when the task delivers a non-null result, which
        // must be a JSONArray or the cast throws ClassCastException.
        photoSetTask.setTaskFinishListener(object -> {
            if (object != null) {
                photoSet = (JSONArray) object;
            }
        });
        TaskManager.getInstance().add(photoSetTask);
    }

    /**
     * Looks up one day inside the cached photoSet and enqueues a PhotoOneSetTask for it. Null or
     * empty input returns at once. Input shorter than 8 characters makes substring throw
     * StringIndexOutOfBoundsException, which only JSONException handling surrounds.
     */
    private void initPhotoSetOne(String dayTaken) {

        if (TextUtils.isEmpty(dayTaken)) {
            return;
        }

        // Example: "123456789" gives month key "123456" and day key "12345678". These are compared
        // as strings with each month's "time" and each day's "time".
        String month = dayTaken.substring(0, 6);
        String day = dayTaken.substring(0, 8);

        try {
            for (int i = 0; i < photoSet.length(); i++) {
                JSONObject jsonObject = photoSet.getJSONObject(i);
                String _monthTime = jsonObject.getString("time");
                // getString also returns numeric "time" values as text, so a month stored as a
                // number still matches its string form.
                if (month.equals(_monthTime)) {
                    JSONArray days = jsonObject.getJSONArray("days");
                    for (int j = 0; j < days.length(); j++) {
                        JSONObject _day = days.getJSONObject(j);
                        String _dayTime = _day.getString("time");
                        if (day.equals(_dayTime)) {
                            PhotoOneSetTask photoOneSetTask = new PhotoOneSetTask(this, connectModel);
                            // Unlike most module tasks, this one is UNNEED_RESPONSE. initTask
                            // hands it the matched day object before it is queued.
                            photoOneSetTask.setTaskType(TaskManager.TaskType.UNNEED_RESPONSE);
                            photoOneSetTask.setPriority(Priority.MODULE_INFO);
                            photoOneSetTask.initTask(_day);
                            TaskManager.getInstance().add(photoOneSetTask);
                            break;
                        }
                    }
                    // The search stops at the first month whose time matches, even if none of its
                    // days matched. Days in later entries with the same month are never examined.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for ACTION_VIDEO_SET and fills the videoSet cache through the finish listener. The
     * listener follows the same non-null and JSONArray rules as the photo version.
     */
    private void initVideoModule() {
        VideoSetTask videoSetTask = new VideoSetTask(this, connectModel);
        videoSetTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        videoSetTask.setPriority(Priority.MODULE_INFO);
        videoSetTask.setTaskFinishListener(object -> {
            if (object != null) {
                videoSet = (JSONArray) object;
            }
        });
        TaskManager.getInstance().add(videoSetTask);
    }

    /**
     * Video counterpart of initPhotoSetOne: same 6/8-character month and day keys, same
     * first-match breaks, and a VideoOneSetTask built from the matched day object.
     */
    private void initVideoSetOne(String dayTaken) {

        if (TextUtils.isEmpty(dayTaken)) {
            return;
        }

        String month = dayTaken.substring(0, 6);
        String day = dayTaken.substring(0, 8);

        try {
            for (int i = 0; i < videoSet.length(); i++) {
                JSONObject jsonObject = videoSet.getJSONObject(i);
                String _monthTime = jsonObject.getString("time");
                if (month.equals(_monthTime)) {
                    JSONArray days = jsonObject.getJSONArray("days");
                    for (int j = 0; j < days.length(); j++) {
                        JSONObject _day = days.getJSONObject(j);
                        String _dayTime = _day.getString("time");
                        if (day.equals(_dayTime)) {
                            VideoOneSetTask videoOneSetTask = new VideoOneSetTask(this, connectModel);
                            videoOneSetTask.setTaskType(TaskManager.TaskType.UNNEED_RESPONSE);
                            videoOneSetTask.setPriority(Priority.MODULE_INFO);
                            videoOneSetTask.initTask(_day);
                            TaskManager.getInstance().add(videoOneSetTask);
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * currentModule may be null (Wi-Fi JSON without the field) or "" (USB without the extra); it
     * is passed to the task unchanged.
     */
    private void initPrivateDataSetModule(String currentModule) {
        PrivateDataSetTask privateDataSetTask = new PrivateDataSetTask(this, connectModel, currentModule);
        privateDataSetTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        privateDataSetTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(privateDataSetTask);
    }


    private void initSMSContactModule() {
        SMSContactTask smsContactTask = new SMSContactTask(this, connectModel);
        smsContactTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        smsContactTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(smsContactTask);
    }

    private void initSMSSessionModule() {
        SMSSessionSetTask smsSessionSetTask = new SMSSessionSetTask(this, connectModel);
        smsSessionSetTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        smsSessionSetTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(smsSessionSetTask);
    }

    /**
     * The thread id is set through initTask before the task is queued, so the task knows which
     * conversation to load when TaskManager runs it.
     */
    private void initSMSSessionSetOne(String threadId) {
        SMSSessionSetOneTask smsSessionSetOneTask = new SMSSessionSetOneTask(this, connectModel);
        smsSessionSetOneTask.initTask(threadId);
        smsSessionSetOneTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        smsSessionSetOneTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(smsSessionSetOneTask);
    }

    /**
     * The READ_SMS check result is stored as "true" or "false" before branching. If granted, it
     * starts the conversation query for the given ids and registers an "smsBackup" Task entry. If
     * not, it broadcasts a local read-permission request and sends the peer a requirePermiss
     * message for sms/read.
     */
    private void backupSMS(String ids) {
        String[] permissions = {Manifest.permission.READ_SMS};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        StorageUtil.saveToLocal(this, ACTION_PERMISS_SMS_READ, isAllow + "");
        if (isAllow) {
            smsConversations.startQuery(ids, true);

            JSONObject object = new JSONObject();

            try {
                object.put("name", "smsBackup");
                object.put("type", "smsBackup");
                object.put("action", ACTION_SMS_BACKUP);

                Task.TaskContent content = new Task.TaskContent();
                content.taskName = "smsBackup";
                content.object = object;

                Task.getInstance().add(content.taskName, content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("type", "read");
            intent.setAction(ACTION_PERMISS_SMS_LOCAL);
            requestPermiss(intent);

            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "sms");
                object.put("permiss", "read");

                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletion depends on being the default SMS app, not on a runtime permission. Before KitKat,
     * defaultSmsApp stays this package, so deletion always proceeds. A null default package is
     * also treated as this package. The comparison result is stored under the WRITE_SMS key.
     */
    private void delSMS(String idsStr) {
        String defaultSmsApp = getPackageName();
        String currentPn = getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
        }

        if (defaultSmsApp == null) {
            defaultSmsApp = currentPn;
        }

        StorageUtil.saveToLocal(this, ACTION_PERMISS_SMS_WRITE, (defaultSmsApp.equals(currentPn)) + "");
        if (defaultSmsApp.equals(currentPn)) {
            SmsWriteUtil.deleteById(this, idsStr);
        } else {
            // On refusal it sends the local write-type permission broadcast and reports
            // "requirePermiss" for sms to the peer. No deletion is attempted.
            Intent intent = new Intent();
            intent.putExtra("type", "write");
            intent.setAction(ACTION_PERMISS_SMS_LOCAL);
            requestPermiss(intent);
            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "sms");
                object.put("permiss", "wirte");
                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same default-SMS-app check and refusal path as delSMS, but calls SmsWriteUtil.delAll instead
     * of deleting by ids.
     */
    private void delAllSMS() {
        String defaultSmsApp = getPackageName();
        String currentPn = getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
        }

        if (defaultSmsApp == null) {
            defaultSmsApp = currentPn;
        }

        StorageUtil.saveToLocal(this, ACTION_PERMISS_SMS_WRITE, (defaultSmsApp.equals(currentPn)) + "");
        if (defaultSmsApp.equals(currentPn)) {
            SmsWriteUtil.delAll(this);
        } else {
            Intent intent = new Intent();
            intent.putExtra("type", "write");
            intent.setAction(ACTION_PERMISS_SMS_LOCAL);
            requestPermiss(intent);
            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "sms");
                object.put("permiss", "wirte");
                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initContactModule() {
        ContactTask contactTask = new ContactTask(this, connectModel);
        contactTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        contactTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(contactTask);
    }

    /**
     * Stores the WRITE_CONTACTS check under the permission name. If granted, it reads the whole
     * file at filePath into a string and hands it to Contacts.insertPhoneList. If not, it
     * broadcasts the contact permission request and sends the peer a write requirePermiss.
     */
    private void importContact(String filePath) {

        String[] permissions = {Manifest.permission.WRITE_CONTACTS};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        StorageUtil.saveToLocal(this, Manifest.permission.WRITE_CONTACTS, isAllow + "");
        if (isAllow) {
            String data = StorageUtil.readToString(filePath);
            Log.i(TAG, "importContact: data:" + data);
            contacts.insertPhoneList(data);
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_PERMISS_CONTACT);
            requestPermiss(intent);

            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "contacts");
                object.put("permiss", "write");

                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * idsStr arrives exactly as the dispatcher parsed it: from the "ids" field of the JSON data in
     * Wi-Fi mode, or from the "ids" extra in USB mode. It can be null if either source lacks it.
     */
    private void delContact(String idsStr) {
        String[] permissions = {Manifest.permission.WRITE_CONTACTS};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        StorageUtil.saveToLocal(this, Manifest.permission.WRITE_CONTACTS, isAllow + "");
        Log.i(TAG, "delContact: ids:" + idsStr + "  isAllow:" + isAllow);

        if (isAllow) {
            contacts.delContactById(idsStr);
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_PERMISS_CONTACT);
            requestPermiss(intent);

            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "contacts");
                object.put("permiss", "write");

                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same WRITE_CONTACTS gate and refusal path as delContact, but removes all contacts through
     * Contacts.delAllContact.
     */
    private void delAllContact() {
        String[] permissions = {Manifest.permission.WRITE_CONTACTS};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        StorageUtil.saveToLocal(this, Manifest.permission.WRITE_CONTACTS, isAllow + "");

        Log.i(TAG, "delContact:  isAllow:" + isAllow);
        if (isAllow) {
            contacts.delAllContact();
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_PERMISS_CONTACT);
            requestPermiss(intent);

            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "contacts");
                object.put("permiss", "write");

                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initCallLogsModule() {
        CallLogsTask callLogsTask = new CallLogsTask(this, connectModel);
        callLogsTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        callLogsTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(callLogsTask);
    }

    /**
     * Gated on WRITE_CALL_LOG. On refusal it broadcasts ACTION_PERMISS_CALL_LOCAL without a type
     * extra and reports calllogs/write to the peer.
     */
    private void delCalllogs(String idsStr) {
        String[] permissions = {Manifest.permission.WRITE_CALL_LOG};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        StorageUtil.saveToLocal(this, Manifest.permission.WRITE_CALL_LOG, isAllow + "");
        Log.i(TAG, "delCalllog: ids:" + idsStr + "  isAllow:" + isAllow);
        if (isAllow) {
            StorageUtil.saveToLocal(this, Manifest.permission.WRITE_CALL_LOG, true + "");
            callLogs.delCallogs(idsStr);
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_PERMISS_CALL_LOCAL);
            requestPermiss(intent);
            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "calllogs");
                object.put("permiss", "write");

                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same WRITE_CALL_LOG gate and refusal path as delCalllogs, deleting every entry through
     * CallLogs.delAllCallogs.
     */
    private void delAllCalllogs() {
        String[] permissions = {Manifest.permission.WRITE_CALL_LOG};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        StorageUtil.saveToLocal(this, Manifest.permission.WRITE_CALL_LOG, isAllow + "");

        Log.i(TAG, "delCalllog: isAllow:" + isAllow);
        if (isAllow) {
            callLogs.delAllCallogs();
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_PERMISS_CALL_LOCAL);
            requestPermiss(intent);
            JSONObject object = new JSONObject();
            try {
                object.put("type", "requirePermiss");
                object.put("name", "calllogs");
                object.put("permiss", "write");

                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Chooses the import task by the "currentModule" field: "sms" gives ImportSMSTask, "contact"
     * gives ImportContactTask, and any other value gives ImportFileTask. Each task gets the whole
     * parsed object. Invalid JSON or a missing currentModule throws JSONException, which is logged
     * and leaves nothing queued.
     */
    private void importFile(String data) {
        Log.i(TAG, "importFile: data:" + data);
        try {
            JSONObject object = new JSONObject(data);
            String module = object.getString("currentModule");

            if (MODULE_SMS.equals(module)) {
                ImportSMSTask importFileTask = new ImportSMSTask(this, connectModel, object);
                importFileTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
                importFileTask.setPriority(Priority.MODULE_INFO);
                TaskManager.getInstance().add(importFileTask);
            } else if (MODULE_CONTACT.equals(module)) {
                ImportContactTask importFileTask = new ImportContactTask(this, connectModel, object);
                importFileTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
                importFileTask.setPriority(Priority.MODULE_INFO);
                TaskManager.getInstance().add(importFileTask);
            } else {
                ImportFileTask importFileTask = new ImportFileTask(this, connectModel, object);
                importFileTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
                importFileTask.setPriority(Priority.MODULE_INFO);
                TaskManager.getInstance().add(importFileTask);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Unlike importFile, there is no module routing here: any parseable data becomes an
     * ImportScardFileTask.
     */
    private void importScardFile(String data) {
        Log.i(TAG, "importFile: data:" + data);
        try {
            JSONObject object = new JSONObject(data);
            ImportScardFileTask importFileTask = new ImportScardFileTask(this, connectModel, object);
            importFileTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
            importFileTask.setPriority(Priority.MODULE_INFO);
            TaskManager.getInstance().add(importFileTask);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both "fileName" and "currentModule" are required. If either is missing, JSONException skips
     * the media scan. Otherwise updateMedia decides what to scan from the module value.
     */
    private void importFileFinish(String data) {
        try {
            JSONObject object = new JSONObject(data);
            String fileName = object.getString("fileName");
            String module = object.getString("currentModule");
            Log.i(TAG, "importFileFinish: fileName:" + fileName + "  module:" + module);
            updateMedia(fileName, module);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * data is the parsed JSON request; ExportTask, ExportFileTask and DeleteFileTask all take it
     * unchanged, with the same type and priority.
     */
    private void export(JSONObject data) {
        ExportTask exportTask = new ExportTask(this, connectModel, data);
        exportTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        exportTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(exportTask);
    }

    private void exportFile(JSONObject data) {
        ExportFileTask exportFileTask = new ExportFileTask(this, connectModel, data);
        exportFileTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        exportFileTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(exportFileTask);
    }

    private void deleteFile(JSONObject data) {
        DeleteFileTask deleteFileTask = new DeleteFileTask(this, connectModel, data);
        deleteFileTask.setTaskType(TaskManager.TaskType.NEED_RESPONSE);
        deleteFileTask.setPriority(Priority.MODULE_INFO);
        TaskManager.getInstance().add(deleteFileTask);
    }

    /**
     * Builds the path and MIME type for one file and asks the MediaScanner to index it. Example:
     * type "music" with fileName "a.mp3" scans StorageUtil.getSdcardFilePath("Music/a.mp3"). A
     * module outside the four cases leaves both lists empty, so nothing is scanned. A null type
     * makes the String switch throw NullPointerException.
     */
    private void updateMedia(String fileName, String type) {

        ArrayList<String> updatePaths = new ArrayList<String>();
        ArrayList<String> mimeTypes = new ArrayList<String>();
        String filePath = null;

        String mimeType = null;
        switch (type) {
            case MODULE_PHOTO:
                filePath = StorageUtil.getSdcardFilePath("Pictures/" + fileName);
                mimeType = MediaUtils.getMimeType(filePath);
                updatePaths.add(filePath);
                mimeTypes.add(mimeType);
                break;
            case MODULE_MUSIC:
                filePath = StorageUtil.getSdcardFilePath("Music/" + fileName);
                mimeType = MediaUtils.getMimeType(filePath);
                updatePaths.add(filePath);
                mimeTypes.add(mimeType);
                break;
            case MODULE_VIDEO:
                filePath = StorageUtil.getSdcardFilePath("Movies/" + fileName);
                mimeType = MediaUtils.getMimeType(filePath);
                updatePaths.add(filePath);
                mimeTypes.add(mimeType);
                break;
            case MODULE_FILESYSTEM:
                // In file-system mode, fileName is used as the complete path with no sdcard
                // prefix, so the caller must send a full path.
                mimeType = MediaUtils.getMimeType(fileName);
                updatePaths.add(fileName);
                mimeTypes.add(mimeType);
                break;
        }

        if (updatePaths.size() > 0 && mimeTypes.size() > 0) {
            Log.i(TAG, "updateMedia: path:" + updatePaths.get(0));
            Log.i(TAG, "updateMedia: file:" + filePath);
            Log.i(TAG, "updateMedia: type:" + type);
            mediaScanner.scanFiles(updatePaths, mimeTypes);
        }

    }

    private void delMedia(String files, String type) {
        Log.i(TAG, "onReceive: files:" + files + "  type:" + type);
        // files is passed through unchanged to the matching media helper. A type other than music,
        // video or photo does nothing.
        switch (type) {
            case MODULE_MUSIC:
                audio.deleteFile(files);
                break;
            case MODULE_VIDEO:
                video.deleteFile(files);
                break;
            case MODULE_PHOTO:
                photo.deleteFile(files);
                break;
        }
    }

    private void delAllMusic() {
        audio.delAllFile();
    }

    private void delAllVideo() {
        video.delAllFile();
    }

    private void delAllPhoto() {
        photo.delAllFile();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind............");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once all clients have disconnected, so the service stops when the
        // last binder user leaves.
        stopSelf();
        return super.onUnbind(intent);
    }

    // 使用内部类的方式Service类继承ContentObserver

    class SmsObserver extends ContentObserver {

        /**
         * The handler passed here decides which thread onChange runs on; see the handler field.
         */
        public SmsObserver(Handler handler) {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.e("onChange", "selfChange = " + selfChange + ", Uri = " + uri.toString());
            switch (uri.toString()) {
                case "content://sms/inbox":
                    //"收件箱"短信
                    break;
                case "content://sms/sent":
                    //"已发送"短信
                    break;
                case "content://sms/outbox":
                    //"发件箱"短信
                    break;
                case "content://sms/failed":
                    //"发送失败"短信
                    break;
                case "content://sms/queued":
                    //"待发送列表"短信
                    break;
            }
        }
    }

    public class SmsBroadCastRecover extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered dynamically in registerMsg for the platform SMS_RECEIVED action. Non-static, so
     * it only exists inside a running service.
     */
    public class SmsReceiver extends BroadcastReceiver {
        public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";


        public SmsReceiver() {
            Log.i(TAG, "new SmsReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "jie shou dao");
            Cursor cursor = null;
            try {
                if (SMS_RECEIVED.equals(intent.getAction())) {
                    Log.d(TAG, "sms received!");
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // Each PDU becomes one SmsMessage. Only messages[0] is shown, so for a
                        // multi-part SMS the toast and log carry just the first part's body. A
                        // missing "pdus" extra throws inside the try and is logged by the catch.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        SmsMessage[] messages = new SmsMessage[pdus.length];
                        for (int i = 0; i < pdus.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }

                        if (messages.length > 0) {
                            String content = messages[0].getMessageBody();
                            String sender = messages[0].getOriginatingAddress();
                            long msgDate = messages[0].getTimestampMillis();

                            String smsToast = "New SMS received from : " + sender + "\n" + "'" + content + "'";

                            Toast.makeText(context, smsToast, Toast.LENGTH_LONG).show();
                            Log.d(TAG, "message from: " + sender + ", message body: " + content + ", message date: " + msgDate);


                        }
                    }

                    // Queries unread SMS (read = 0), newest first, and only logs how many there
                    // are and whether a first row exists. The finally block closes the cursor on
                    // every path, including the early return.
                    cursor = context.getContentResolver().query(Uri.parse("content://sms")
                            , new String[]{"_id", "address", "read", "body", "date"}, "read = ? ",
                            new String[]{"0"}, "date desc");
                    if (cursor == null) {

                        return;
                    }
                    Log.i(TAG, "m cursor count is " + cursor.getCount());
                    Log.i(TAG, "m first is " + cursor.moveToFirst());

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception : " + e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Static, so it can be instantiated without a FileService. It reacts to the USB_STATE
     * broadcast. If the package has no activity named after PhoneHelperActivity, it kills the
     * process. Otherwise a "connected" false value with the USB flag set clears the flag and
     * broadcasts one disconnect, like the poll in listenConnection.
     */
    public static class USBBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
                Log.i(TAG, "onReceive: connection:" + intent.getExtras().getBoolean("connected"));

                // The class name is built as package name plus "." plus the simple class name, so
                // the check passes only if the activity is declared under exactly that name.
                if (!checkActivityAlive(context, context.getPackageName() + "." + PhoneHelperActivity.class.getSimpleName())) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    if (!intent.getExtras().getBoolean("connected")) {
                        if (isUsbConnected) {
                            isUsbConnected = false;
                            disConnect(context);
                        }
                    }
                }
            }
        }
    }


    /**
     * Each broadcast is handled on a new Thread, so onReceive returns at once. Two requests can
     * run at the same time, in no fixed order, all sharing the static connection fields.
     */
    public class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final Bundle bundle = intent.getExtras();
            Log.i(TAG, "WifiReceiver: action:" + action);
            // Only a model extra exactly equal to "WIFI" is kept; any other value becomes "USB".
            // An intent without the extra leaves the previous mode, so later commands inherit it.
            if (bundle != null && bundle.getString("model") != null) {
                connectModel = bundle.getString("model");
                if (!connectModel.equals("WIFI")) {
                    connectModel = "USB";
                }

                Log.i(TAG, "WifiReceiver: connectModel:" + connectModel.startsWith("WIFI") + "  connectModel:" + connectModel);
            }
            // In USB mode, any request except the Wi-Fi connect and status actions counts as proof
            // of a live USB link. Setting the flag arms the one-time disconnect in
            // listenConnection and USBBroadcastReceiver.
            if ("USB".equals(connectModel) &&
                    !action.equals(ACTION_WIFI_CONNECT) &&
                    !action.equals(ACTION_CONNECT_STATUS)
                    ) {
                isUsbConnected = true;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (action.equals(ACTION_WIFI_CONNECT)) {
                        // A new Wi-Fi connection first clears the Task entries from earlier
                        // requests. The "ipport" extra must be host:port; example "h:9000" gives
                        // ip "h" and port 9000. A value without a colon throws
                        // ArrayIndexOutOfBoundsException.
                        Task.getInstance().clear();
                        String ipPort = bundle.getString("ipport");
                        String ip = ipPort.split(":")[0];
                        int port = Integer.parseInt(ipPort.split(":")[1]);
                        Log.i(TAG, "ip:" + ip + "  port:" + port);
                        connectServer(ip, port);
                    } else if (action.equals(ACTION_WIFI_CLIENT)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                String clientPorts = object.getString("availPorts");
                                Log.i(TAG, "run: clientPorts:" + clientPorts);
                                // The file-transfer sockets are opened before the queue restarts,
                                // so tasks started by this start call can use them.
                                setUpFileClient(clientPorts);

                                TaskManager.getInstance().start(false, connectModel);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_CONNECT_STATUS)) {
                        // Forces USB mode and restarts the queue for any status broadcast,
                        // including disconnect, even if the intent's model extra set "WIFI" a
                        // moment earlier.
                        connectModel = "USB";
                        TaskManager.getInstance().start(false, connectModel);
                    } else if (action.equals(ACTION_PERMISS_WRITE)) {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        boolean isAllow = PermissionUtil.hasPermission(FileService.this, permissions);
                        // The check result is stored under the permission name every time. The
                        // peer is told the granted state only in Wi-Fi mode, and a local
                        // permission request is broadcast only when it is missing.
                        StorageUtil.saveToLocal(FileService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, isAllow + "");
                        if (!isAllow) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_ACTIVITY_PERMISS);
                            requestPermiss(intent1);
                        }
                        if (connectModel.startsWith("WIFI")) {
                            try {
                                JSONObject startObj = new JSONObject();
                                startObj.put("type", "permiss");
                                startObj.put("name", "deviceInfo");
                                startObj.put("write", isAllow);
                                MessageClient.getInstance().send(startObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_DEVICE_INFO)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                // isConnectionTask must be the string "true" to restart the queue.
                                // Other values and parse failures skip the restart, but
                                // initDeviceModule below still runs because it sits outside the
                                // try.
                                String isConnectionTask = object.getString("isConnectionTask");
                                Log.i(TAG, "run: isConnectionTask:" + isConnectionTask);
                                if ("true".equals(isConnectionTask)) {
                                    TaskManager.getInstance().start(false, connectModel);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            initDeviceModule();
                        }
                    } else if (action.equals(ACTION_APPS_INFO)) {
                        initAppInfoModule();
                    } else if (action.equals(ACTION_VIDEO)) {
                        // ACTION_VIDEO builds and saves the grouped video list directly, while
                        // ACTION_VIDEO_SET queues VideoSetTask, whose result fills the videoSet
                        // cache for later one-day requests.
                        initVideoSet();
                    } else if (action.equals(ACTION_VIDEO_SET)) {
                        initVideoModule();
                    } else if (action.equals(ACTION_VIDEO_SET_ONE)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                String dayTaken = object.getString("dayTaken");
                                initVideoSetOne(dayTaken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_PHOTO_SET)) {
                        initPhotoModule();
                    } else if (action.equals(ACTION_PHOTO_SET_ONE)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                String dayTaken = object.getString("dayTaken");
                                initPhotoSetOne(dayTaken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_MUSIC)) {
                        initMusicModule();
                    } else if (action.equals(ACTION_MUSIC_DEL_ALL)) {
                        delAllMusic();
                    } else if (action.equals(ACTION_VIDEO_DEL_ALL)) {
                        delAllVideo();
                    } else if (action.equals(ACTION_PHOTO_DEL_ALL)) {
                        delAllPhoto();
                    } else if (action.equals(ACTION_FILESYSTEM)) {
                        // The flags and the path are read in two separate parses so each can
                        // succeed alone. Example: data {"path":"/x"} fails at "sdcard", leaving
                        // both flags false, then the second parse sets path to "/x".
                        boolean sdcard = false, system = false;
                        String path = null;
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            JSONObject object = null;
                            try {
                                object = new JSONObject(data);
                                String scardStr = object.getString("sdcard");
                                String systemStr = object.getString("system");
                                sdcard = "true".equals(scardStr);
                                system = "true".equals(systemStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                object = new JSONObject(data);
                                path = object.getString("path");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        initFilesystemModule(sdcard, system, path);

                    } else if (action.equals(ACTION_PERMISS_SMS)) {

                        Intent intent1 = new Intent();
                        String requestType = null;
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                requestType = object.getString("type");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, "run: requestType:" + requestType);
                        // Only the exact type "write" requests write access. Any other value, a
                        // null one or a parse failure, asks for read. No permission is checked
                        // here; the request is only forwarded as a local broadcast.
                        if ("write".equals(requestType)) {
                            intent1.putExtra("type", "write");
                        } else {
                            intent1.putExtra("type", "read");
                        }

                        intent1.setAction(ACTION_PERMISS_SMS_LOCAL);

                        requestPermiss(intent1);
                    } else if (action.equals(ACTION_SMS_SESSION)) {
                        initSMSSessionModule();
                    } else if (action.equals(ACTION_SMS_ONE_SESSION)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                String threadId = object.getString("threadId");
                                initSMSSessionSetOne(threadId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_SMS_BACKUP)) {
                        if (bundle != null) {
                            // In both modes, backup ids come straight from the "ids" extra, unlike
                            // delete, which reads them from the JSON data in Wi-Fi mode.
                            String ids = bundle.getString("ids", null);
                            backupSMS(ids);
                        }
                    } else if (action.equals(ACTION_SMS_DEL)) {
                        if (bundle != null) {
                            String ids = null;
                            // Wi-Fi requests wrap the ids in a JSON "data" extra, while USB
                            // requests pass a plain "ids" extra. A parse failure leaves ids null
                            // and delSMS still runs with it.
                            if (connectModel.startsWith("WIFI")) {
                                String data = bundle.getString("data");
                                try {
                                    JSONObject object = new JSONObject(data);
                                    ids = object.getString("ids");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ids = bundle.getString("ids", null);
                            }

                            delSMS(ids);
                        }
                    } else if (action.equals(ACTION_SMS_DEL_ALL)) {
                        delAllSMS();
                    } else if (action.equals(ACTION_SMS_CONTACT)) {
                        initSMSContactModule();
                    } else if (action.equals(ACTION_PERMISS_CONTACT)) {
                        String requestType = null;
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                requestType = object.getString("type");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, "run: requestType:" + requestType);
                        boolean isAllow;
                        // "write" checks WRITE_CONTACTS; anything else checks READ_CONTACTS. Each
                        // result is saved under its own permission name. The peer hears only about
                        // granted access; a refusal triggers the generic permission broadcast
                        // instead.
                        if ("write".equals(requestType)) {
                            String[] permissions = {Manifest.permission.WRITE_CONTACTS};
                            isAllow = PermissionUtil.hasPermission(FileService.this, permissions);
                            StorageUtil.saveToLocal(FileService.this, Manifest.permission.WRITE_CONTACTS, isAllow + "");
                        } else {
                            String[] permissions = {Manifest.permission.READ_CONTACTS};
                            isAllow = PermissionUtil.hasPermission(FileService.this, permissions);
                            StorageUtil.saveToLocal(FileService.this, Manifest.permission.READ_CONTACTS, isAllow + "");
                        }

                        if (!isAllow) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_ACTIVITY_PERMISS);
                            requestPermiss(intent1);
                        } else {
                            try {
                                JSONObject startObj = new JSONObject();
                                startObj.put("type", "permiss");
                                startObj.put("name", "contacts");
                                if ("write".equals(requestType)) {
                                    startObj.put("write", true);
                                } else {
                                    startObj.put("read", true);
                                }

                                MessageClient.getInstance().send(startObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_CONTACTS_SESSION)) {
                        initContactModule();
                    } else if (action.equals(ACTION_CONTACTS_IMPORT)) {
                        if (bundle != null) {
                            String path = null;
                            // Wi-Fi sends a ready path. USB sends fileName and type, which
                            // StorageUtil.getImportFile turns into the local import file, whose
                            // path is then read by importContact.
                            if (connectModel.startsWith("WIFI")) {
                                path = bundle.getString("path", null);
                            } else {
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("fileName", bundle.getString("fileName"));
                                    object.put("type", bundle.getString("type"));
                                    File file = StorageUtil.getImportFile(object);
                                    path = file.getPath();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            importContact(path);
                        }
                    } else if (action.equals(ACTION_CONTACTS_DEL)) {
                        if (bundle != null) {
                            String ids = null;
                            if (connectModel.startsWith("WIFI")) {
                                String data = bundle.getString("data");
                                try {
                                    JSONObject object = new JSONObject(data);
                                    ids = object.getString("ids");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ids = bundle.getString("ids", null);
                            }

                            delContact(ids);
                        }
                    } else if (action.equals(ACTION_CONTACTS_DEL_ALL)) {
                        delAllContact();
                    } else if (action.equals(ACTION_IMPORT)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            importFile(data);
                        }
                    } else if (action.equals(ACTION_IMPORT_SDCARD)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            importScardFile(data);
                        }
                    } else if (action.equals(ACTION_IMPORT_FINISH)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            importFileFinish(data);
                        }
                    } else if (action.equals(ACTION_EXPORT)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            try {
                                JSONObject object = new JSONObject(data);
                                export(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_EXPORT_FILE)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            try {
                                JSONObject object = new JSONObject(data);
                                exportFile(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    } else if (action.equals(ACTION_DELETE_FILE)) {
                        if (bundle != null) {
                            String data = bundle.getString("data");

                            try {
                                JSONObject object = new JSONObject(data);
                                deleteFile(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    } else if (action.equals(ACTION_MEDIA_UPDATE)) {
                        // path is the file name or full path that updateMedia expects for the
                        // given type, such as "photo", "music", "video" or "filesystem".
                        String path = bundle.getString("path");
                        String type = bundle.getString("type");
                        updateMedia(path, type);
                    } else if (action.equals(ACTION_MEDIA_DELETE)) {
                        if (bundle != null) {
                            String files = null;
                            String type = null;
                            // files and type come from the JSON data in Wi-Fi mode and from extras
                            // in USB mode. Deletion runs only when both are present.
                            if (connectModel.startsWith("WIFI")) {
                                String data = bundle.getString("data");
                                try {
                                    JSONObject object = new JSONObject(data);
                                    files = object.getString("files");
                                    type = object.getString("type");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                files = bundle.getString("files");
                                type = bundle.getString("type");
                            }
                            if (files != null && type != null) {
                                delMedia(files, type);
                            }
                        }

                    } else if (action.equals(ACTION_CALL_LOG)) {
                        initCallLogsModule();
                    } else if (action.equals(ACTION_CALL_LOG_DEL)) {
                        if (bundle != null) {
                            String ids = null;
                            if (connectModel.startsWith("WIFI")) {
                                String data = bundle.getString("data");
                                try {
                                    JSONObject object = new JSONObject(data);
                                    ids = object.getString("ids");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ids = bundle.getString("ids", null);
                            }

                            delCalllogs(ids);
                        }
                    } else if (action.equals(ACTION_CALL_LOG_DEL_ALL)) {
                        delAllCalllogs();
                    } else if (action.equals(ACTION_PERMISS_CALL)) {
                        String requestType = null;
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            Log.i(TAG, "run: data:" + data);
                            try {
                                JSONObject object = new JSONObject(data);
                                requestType = object.getString("type");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, "run: requestType:" + requestType);
                        boolean isAllow;
                        // Mirrors the contacts permission branch, but uses WRITE_CALL_LOG or
                        // READ_CALL_LOG and reports under the name "calllogs".
                        if ("write".equals(requestType)) {
                            String[] permissions = {Manifest.permission.WRITE_CALL_LOG};
                            isAllow = PermissionUtil.hasPermission(FileService.this, permissions);
                            StorageUtil.saveToLocal(FileService.this, Manifest.permission.WRITE_CALL_LOG, isAllow + "");
                        } else {
                            String[] permissions = {Manifest.permission.READ_CALL_LOG};
                            isAllow = PermissionUtil.hasPermission(FileService.this, permissions);
                            StorageUtil.saveToLocal(FileService.this, Manifest.permission.READ_CALL_LOG, isAllow + "");
                        }

                        if (!isAllow) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_ACTIVITY_PERMISS);
                            requestPermiss(intent1);
                        } else {
                            try {
                                JSONObject startObj = new JSONObject();
                                startObj.put("type", "permiss");
                                startObj.put("name", "calllogs");
                                if ("write".equals(requestType)) {
                                    startObj.put("write", true);
                                } else {
                                    startObj.put("read", true);
                                }

                                MessageClient.getInstance().send(startObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (action.equals(ACTION_CALL_LOG_IMPORT)) {
                        if (bundle != null) {
                            String path = null;
                            // Path resolution matches the contacts import. Unlike importContact,
                            // the WRITE_CALL_LOG check here is not stored locally and sends
                            // nothing to the peer; a refusal only broadcasts
                            // ACTION_PERMISS_CALL_LOCAL.
                            if (connectModel.startsWith("WIFI")) {
                                path = bundle.getString("path", null);
                            } else {
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("fileName", bundle.getString("fileName"));
                                    object.put("type", bundle.getString("type"));
                                    File file = StorageUtil.getImportFile(object);
                                    path = file.getPath();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            String[] permissions = {Manifest.permission.WRITE_CALL_LOG};
                            if (PermissionUtil.hasPermission(FileService.this, permissions)) {
                                callLogs.insertCallLogs(StorageUtil.readToString(path));
                            } else {
                                requestPermiss(new Intent(ACTION_PERMISS_CALL_LOCAL));
                            }
                        }
                    } else if (action.equals(ACTION_PRIVATE_DATA_SET)) {
                        String currentModule = null;
                        // Wi-Fi requests carry the module inside JSON "data". USB requests use a
                        // "currentModule" extra, which defaults to "" when absent.
                        if (connectModel.startsWith("WIFI")) {
                            String data = bundle.getString("data");
                            try {
                                JSONObject object = new JSONObject(data);
                                currentModule = object.getString("currentModule");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentModule = bundle.getString("currentModule", "");
                        }
                        initPrivateDataSetModule(currentModule);
                    }
                }
            }).start();


        }
    }
}
