/*
 * Hosts a test screen that keeps the display on, prepares the message, file and task singletons
 * with this context, and listens for a wide set of broadcast actions. Each broadcast is handled on
 * a new worker thread. That thread either opens the sockets from an "ip:port" extra, restarts the
 * task manager when the link status changes, or queues device, photo and video tasks. The photo
 * and video set tasks store their JSON results in fields. Later single-day requests read those
 * fields to find the day entry they queue. During init the connection model is forced to USB, the
 * task manager starts, and a file observer on the app's storage folder logs every event.
 */
package com.quameria.phonehelper.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.quameria.phonehelper.PhoneHelperActivity;
import com.quameria.phonehelper.bean.FileClient;
import com.quameria.phonehelper.bean.MessageClient;
import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.permission.PermissionHelper;
import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.sms.SmsConversations;
import com.quameria.phonehelper.taskManager.DeviceInfoTask;
import com.quameria.phonehelper.taskManager.PhotoOneSetTask;
import com.quameria.phonehelper.taskManager.PhotoSetTask;
import com.quameria.phonehelper.taskManager.Priority;
import com.quameria.phonehelper.taskManager.TaskManager;
import com.quameria.phonehelper.taskManager.VideoOneSetTask;
import com.quameria.phonehelper.taskManager.VideoSetTask;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends AppCompatActivity {

    private static final String TAG = TestActivity.class.getSimpleName();

    /**
     * Created and registered in registerBroatcast and unregistered in onDestroy, so those two
     * calls must stay paired across the activity's lifetime.
     */
    private WifiReceiver wifiReceiver;
    private PhoneHelperActivity.MsgReceiver msgReceiver;
    public static final int SCAN_CODE_REQUEST_CODE = 1;
    public static final int PERMISS_REQUEST_CODE = 2;
    /**
     * Static and public, so the last value written by any receiver worker thread is what the rest
     * of the process reads, not a per-instance value.
     */
    public static String connectStatus = "disconnect";
    /**
     * Starts as "WIFI", but testFileListener sets it to "USB" during init. Any broadcast carrying
     * a "model" extra replaces it again. Each task copies the value current when the task is
     * constructed.
     */
    public static String connectModel = "WIFI";
    private Toast toast = null;
    private boolean backPressedToExitOnce = false;
    private PermissionHelper mPermissionHelper;

    /**
     * Both start empty and are only replaced by a set task's finish listener. Until that has run,
     * the single-day lookups loop zero times and queue nothing.
     */
    private JSONArray photoSet = new JSONArray();
    private JSONArray videoSet = new JSONArray();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕处于点亮状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs after the window flag is set, so the screen stays lit while the blocking SMS query
        // in init runs on the main thread.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must balance the registerReceiver call in init; MessageClient and FileClient are then
        // closed, so their sockets do not outlive the screen.
        unregisterReceiver(wifiReceiver);
        MessageClient.getInstance().close();
        FileClient.getInstance().close();
    }

    /**
     * The order matters: the singletons get their context before the receiver can deliver a
     * broadcast that connects or queues tasks, and the receiver exists before the task manager is
     * started by testFileListener.
     */
    private void init() {
        Task.getInstance().initContext(this);
        MessageClient.getInstance().initContext(this);
        FileClient.getInstance().initContext(this);
        registerBroatcast();

        // Times one full SMS session query and logs its duration in milliseconds with the session
        // count; the result is not kept.
        long start = new Date().getTime();
        SmsConversations conversations = new SmsConversations(this);
        JSONArray smsSessionSet = conversations.getSMSSessionSet();
        long end = new Date().getTime();
        Log.i(TAG, "init: time:" + (end - start) + "  count:" + smsSessionSet.length());

        testFileListener();
    }

    private void registerBroatcast() {
        Log.i(TAG, "registerBroatcast: ");
        wifiReceiver = new WifiReceiver();
        // Only a few of these actions have a branch in onReceive. All the others, including the
        // system media scanner and package broadcasts, are just logged and then start a worker
        // thread that does nothing.
        IntentFilter filter = new IntentFilter();
        //与wifi模块通信
        filter.addAction("phone.wifi.ip.port");
        filter.addAction("action.connect.status");

        //应用模块
        filter.addAction("action.apps.info");
        filter.addAction("phone.modify.apps");
        filter.addAction("phone.modify.apps.stop");
        //设备信息
        filter.addAction("action.device.info");
        //短信模块
        filter.addAction("action.permiss.sms");
        filter.addAction("phone.sms.session");
        filter.addAction("phone.sms.one.session");
        filter.addAction("phone.sms.backup");
        filter.addAction("phone.sms.import");
        filter.addAction("phone.sms.del");
        filter.addAction("action.sms.del.all");
        //通话记录模块
        filter.addAction("action.call.log");
        filter.addAction("action.call.log.del");
        filter.addAction("action.call.log.del.all");
        filter.addAction("action.permiss.call");
        filter.addAction("phone.call.log.backup");
        filter.addAction("phone.call.log.import");
        //通讯录
        filter.addAction("action.permiss.contact");
        filter.addAction("phone.contacts.session");
        filter.addAction("phone.contacts.import");
        filter.addAction("phone.contacts.export");
        filter.addAction("phone.contacts.del");
        filter.addAction("action.contacts.del.all");
        //媒体
        filter.addAction("phone.music");
        filter.addAction("phone.video");
        filter.addAction("phone.video.set");
        filter.addAction("phone.video.set.one");
        filter.addAction("phone.photo");
        filter.addAction("phone.photo.set");
        filter.addAction("phone.photo.set.one");
        filter.addAction("action.music.del.all");
        filter.addAction("action.video.del.all");
        filter.addAction("action.photo.del.all");
        //导入与备份
        filter.addAction("action.import");
        filter.addAction("action.export");
        filter.addAction("action.filesystem");

        // 删除、 更新媒体文件
        filter.addAction("phone.media.delete");
        filter.addAction("phone.media.update");

        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);

        registerReceiver(wifiReceiver, filter);
    }

    private void initDeviceModule() {
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // If write storage permission is missing, no task is queued and no permission request is
        // made, so the device info request is silently dropped.
        boolean isAllow = PermissionUtil.hasPermission(this, perms);
        Log.i(TAG, "run: isAllow:" + isAllow);
        if (isAllow) {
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
        // The listener replaces photoSet only on a non-null result. A null result keeps whatever
        // earlier set is stored, so later single-day lookups use the old data.
        photoSetTask.setTaskFinishListener(object -> {
            if (object != null) {
                photoSet = (JSONArray) object;
            }
        });
        TaskManager.getInstance().add(photoSetTask);
    }

    private void initPhotoSetOne(String dayTaken) {
        if (TextUtils.isEmpty(dayTaken)) {
            return;
        }
        // Expects at least eight characters. For "201903151200" the month key is "201903" and the
        // day key is "20190315". Each is compared exactly against a stored "time" string.
        String monthTake = dayTaken.substring(0, 6);
        String sendDayTaken = dayTaken.substring(0, 8);
        try {
            // Only the first month entry whose "time" matches is examined. Within it, only the
            // first matching day is queued with that day's JSON object as the task's input.
            for (int i = 0; i < photoSet.length(); i++) {
                JSONObject monthJson = photoSet.getJSONObject(i);
                String monthTime = monthJson.getString("time");
                if (monthTake.equals(monthTime)) {
                    JSONArray daysArr = monthJson.getJSONArray("days");
                    for (int j = 0; j < daysArr.length(); j++) {
                        JSONObject dayJson = daysArr.getJSONObject(j);
                        String dayTime = dayJson.getString("time");
                        if (sendDayTaken.equals(dayTime)) {
                            PhotoOneSetTask photoOneSetTask = new PhotoOneSetTask(this, connectModel);
                            photoOneSetTask.setTaskType(TaskManager.TaskType.UNNEED_RESPONSE);
                            photoOneSetTask.setPriority(Priority.MODULE_INFO);
                            photoOneSetTask.initTask(dayJson);
                            TaskManager.getInstance().add(photoOneSetTask);
                            break;
                        }
                    }
                    // Stops the month scan once the month matched, even when no day inside it
                    // matched, so a second entry with the same month is never searched.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as initPhotoModule, but the result lands in videoSet, which initVideoSetOne reads.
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
     * Same lookup as initPhotoSetOne but over videoSet, queuing a VideoOneSetTask for the first
     * matching day of the first matching month.
     */
    private void initVideoSetOne(String dayTaken) {
        if (TextUtils.isEmpty(dayTaken)) {
            return;
        }
        String monthTake = dayTaken.substring(0, 6);
        String sendDayTaken = dayTaken.substring(0, 8);
        try {
            for (int i = 0; i < videoSet.length(); i++) {
                JSONObject monthJson = videoSet.getJSONObject(i);
                String monthTime = monthJson.getString("time");
                if (monthTake.equals(monthTime)) {
                    JSONArray daysArr = monthJson.getJSONArray("days");
                    for (int j = 0; j < daysArr.length(); j++) {
                        JSONObject dayJson = daysArr.getJSONObject(j);
                        String dayTime = dayJson.getString("time");
                        if (sendDayTaken.equals(dayTime)) {
                            VideoOneSetTask videoOneSetTask = new VideoOneSetTask(this, connectModel);
                            videoOneSetTask.setTaskType(TaskManager.TaskType.UNNEED_RESPONSE);
                            videoOneSetTask.setPriority(Priority.MODULE_INFO);
                            videoOneSetTask.initTask(dayJson);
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
     * The message client uses the given port. The file client is initialised with the host and
     * then connected on the next three ports; for port 9000 these are 9001, 9002 and 9003.
     */
    private void connectServer(String ip, int port) {
        MessageClient.getInstance().connect(ip, port);
        FileClient.getInstance().initSocket(ip);
        FileClient.getInstance().connect(ip, port + 1);
        FileClient.getInstance().connect(ip, port + 2);
        FileClient.getInstance().connect(ip, port + 3);
    }

    public class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action and extras are captured as finals so the worker thread started below can
            // read them after onReceive has returned.
            final String action = intent.getAction();
            final Bundle bundle = intent.getExtras();
            Log.i(TAG, "WifiReceiver: action:" + action);
            // Runs on the receiving thread for every action before the worker starts, so a "model"
            // extra updates connectModel before any task in that worker is built.
            if (intent.getExtras() != null && intent.getExtras().getString("model") != null) {
                connectModel = intent.getExtras().getString("model");
                Log.i(TAG, "WifiReceiver: connectModel:" + connectModel.startsWith("WIFI"));
            }
            // A new thread per broadcast keeps socket connects, JSON parsing and task queuing off
            // the main thread. Several broadcasts can therefore be handled at the same time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("phone.wifi.ip.port")) {
                        String ipPort = bundle.getString("ipport");
                        // The "ipport" extra is split on ':' with the host first and the port
                        // second; for "host:9000" this yields host "host" and port 9000.
                        String ip = ipPort.split(":")[0];
                        int port = Integer.parseInt(ipPort.split(":")[1]);
                        Log.i(TAG, "ip:" + ip + "  port:" + port);
                        connectServer(ip, port);
                    } else if (action.equals("action.connect.status")) {
                        connectStatus = bundle.getString("status");
                        if (connectStatus.equals("connected")) {
                        }
                        // The task manager is restarted with the current model whatever status
                        // string arrived, not only for "connected".
                        TaskManager.getInstance().start(false, connectModel);
                    }

                    // 设备信息
                    else if (action.equals("action.device.info")) {
                        initDeviceModule();
                    }

                    // 照片
                    else if (action.equals("phone.photo.set")) {
                        initPhotoModule();
                    } else if (action.equals("phone.photo.set.one")) {
                        // The "data" extra must be a JSON object with a "dayTaken" string; a parse
                        // failure is logged and no task is queued.
                        String data = bundle.getString("data");
                        Log.i(TAG, "run: data:" + data);
                        try {
                            JSONObject photoJson = new JSONObject(data);
                            String dayTaken = photoJson.getString("dayTaken");
                            initPhotoSetOne(dayTaken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // 视频
                    else if (action.equals("phone.video.set")) {
                        initVideoModule();
                    } else if (action.equals("phone.video.set.one")) {
                        String data = bundle.getString("data");
                        Log.i(TAG, "run: data:" + data);
                        try {
                            JSONObject videoJson = new JSONObject(data);
                            String dayTaken = videoJson.getString("dayTaken");
                            initVideoSetOne(dayTaken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }).start();
        }
    }


    private void testFileListener() {
        // mkdir creates only the last path level, so this works only if the parent storage folder
        // already exists.
        String path = StorageUtil.getSdcardFilePath("/phonehelper/");
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        // Forces USB mode and starts the task manager at the end of init, before any broadcast can
        // change connectModel.
        connectModel = "USB";
        TaskManager.getInstance().start(false, connectModel);
        // Watches every event type on the folder and logs the event code and file name; no branch
        // acts on an event.
        FileObserver observer = new FileObserver(path, FileObserver.ALL_EVENTS){
            @Override
            public void onEvent(int i, @Nullable String s) {
                Log.i(TAG, "onEvent: " + i + " s:" + s);
                if ("deviceInfo".equals(s)) {
                }
            }
        };
        // Watching begins only here; events before this call are not reported.
        observer.startWatching();
    }
}
