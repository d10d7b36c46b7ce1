/*
 * Stand-in: the phone and adb, under Robolectric. start() serves the system providers, mounts
 * external storage (sized as the disk under it), gives the phone its touchscreen and starts the app as Android would: PhoneHelperActivity from the launcher, then
 * the FileService it asks for. When the app asks for permissions, the user's taps answer (grant,
 * unless userGrants is off); each toast the app shows is printed. shell() runs one adb-shell line:
 * am broadcast, am start, content insert, push, ls, cat, sleep, logcat; /sdcard is external storage.
 * "sms send NUMBER TEXT" (from the emulator's console) makes an SMS arrive.
 */
package com.quameria.phonehelper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.InputDevice;
import android.widget.Toast;

import com.quameria.phonehelper.PhoneHelperActivity;
import com.quameria.phonehelper.service.FileService;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric as a phone that adb drives. start() registers the providers,
 * storage sizes and a touchscreen before the constructor launches PhoneHelperActivity and the
 * FileService it started. Between commands, idle() pumps the main looper, prints toasts and
 * answers permissions. It does less than a phone and adb. The root directory reports the same
 * sizes as external storage. Only the latest permission request seen at each idle() is answered,
 * all granted or all denied. am broadcast reads only -a, --es and --ez and prints just the
 * completion line. Every content line inserts, whatever its subcommand, and bind types other than
 * i, l, d and b, f among them, are stored as text. logcat returns the log so far instead of
 * streaming. push runs as a shell line on paths of this machine.
 */
public class Device {
    /** how long awaitFile waits for a result */
    public static final long WAIT_MS = 15000;

    public final Application app;
    public final ActivityController<PhoneHelperActivity> activity;
    public final FileService service;
    /** whether the user grants what the app asks for */
    public boolean userGrants = true;
    private ShadowActivity.PermissionsRequest answered;
    private int toastsPrinted;

    public static Device start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", sms);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        for (File partition : new File[]{Environment.getExternalStorageDirectory(), Environment.getRootDirectory()}) {
            File disk = Environment.getExternalStorageDirectory();
            ShadowStatFs.registerStats(partition, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
        ShadowInputManager inputManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        inputManager.addInputDevice(InputDeviceBuilder.newBuilder().setId(1).setName("touchscreen")
                .setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        return new Device();
    }

    private Device() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PhoneHelperActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(FileService.class, started).create().startCommand(0, 1).get();
        idle();
    }

    /**
     * Runs what waits for the main thread, prints new toasts, and answers the app's latest permission request.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text"));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            System.out.println("the app asks for " + String.join(", ", request.requestedPermissions)
                    + (userGrants ? ": the user grants them" : ": the user denies them"));
            if (userGrants) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, userGrants ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Waits, at most WAIT_MS, for the result file phonehelper/name; its text, or null.
     */
    public String awaitFile(String name) {
        File file = StorageUtil.getLocalFile(name);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!file.exists() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        sleep(100);
        return StorageUtil.readToString(file.getPath());
    }

    /** The file at a device path; /sdcard is external storage. */
    public File file(String path) {
        if (path.startsWith("/sdcard")) {
            return new File(Environment.getExternalStorageDirectory(), path.substring("/sdcard".length()));
        }
        return new File(path);
    }

    /**
     * Runs one adb-shell line and returns what it prints.
     */
    public String shell(String line) throws IOException {
        List<String> args = tokenize(line);
        if (args.isEmpty()) {
            return "";
        }
        switch (args.get(0)) {
            case "am":
                if ("start".equals(args.get(1))) {
                    return startActivity(ComponentName.unflattenFromString(args.get(args.indexOf("-n") + 1)));
                }
                app.sendBroadcast(broadcast(args));
                idle();
                return "Broadcast completed: result=0";
            case "content":
                app.getContentResolver().insert(Uri.parse(args.get(args.indexOf("--uri") + 1)), bindings(args));
                return "";
            case "push":
                File target = file(args.get(2));
                target.getParentFile().mkdirs();
                Files.copy(new File(args.get(1)).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return "1 file pushed";
            case "ls":
                String[] names = file(args.get(1)).list();
                return names == null ? "ls: " + args.get(1) + ": No such file or directory" : String.join("\n", names);
            case "cat":
                File file = file(args.get(1));
                return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        : "cat: " + args.get(1) + ": No such file or directory";
            case "sleep":
                sleep((long) (Double.parseDouble(args.get(1)) * 1000));
                return "";
            case "logcat":
                StringBuilder log = new StringBuilder();
                int tag = args.indexOf("-s");
                for (ShadowLog.LogItem item : tag < 0 ? ShadowLog.getLogs() : ShadowLog.getLogsForTag(args.get(tag + 1))) {
                    log.append("VDIWEA".charAt(item.type - Log.VERBOSE)).append('/').append(item.tag).append(": ").append(item.msg).append('\n');
                }
                return log.toString();
            case "sms":
                return receiveSms(args.get(2), line.trim().split("\\s+", 4)[3]);
            default:
                return args.get(0) + ": not found";
        }
    }

    /** am start -n PACKAGE/CLASS: creates and resumes that activity of the app. */
    private String startActivity(ComponentName component) {
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(type, new Intent().setComponent(component)).setup();
        } catch (ClassNotFoundException e) {
            return "Error: Activity class {" + component.flattenToShortString() + "} does not exist.";
        }
        idle();
        return "Starting: Intent { cmp=" + component.flattenToShortString() + " }";
    }

    /**
     * sms send NUMBER TEXT: an SMS from NUMBER arrives. The SMS app files it in the inbox, and
     * SMS_RECEIVED carries its SMS-DELIVER PDU (led by a 0 byte: no service centre).
     */
    private String receiveSms(String number, String text) {
        long now = System.currentTimeMillis();
        byte[] tpdu = SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_READ, null, number, text, now).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", text);
        values.put("date", now);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        app.sendBroadcast(new Intent(FileService.SmsReceiver.SMS_RECEIVED)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        idle();
        return "OK";
    }

    /** am broadcast -a ACTION [--es KEY VALUE] [--ez KEY true|false] ... */
    private static Intent broadcast(List<String> args) {
        Intent intent = new Intent();
        for (int i = 2; i < args.size(); i++) {
            String option = args.get(i);
            if ("-a".equals(option)) {
                intent.setAction(args.get(++i));
            } else if ("--es".equals(option)) {
                intent.putExtra(args.get(++i), args.get(++i));
            } else if ("--ez".equals(option)) {
                intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i)));
            }
        }
        return intent;
    }

    /** content insert --uri URI --bind COLUMN:TYPE:VALUE ..., TYPE one of s, i, l, d, b */
    private static ContentValues bindings(List<String> args) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < args.size() - 1; i++) {
            if (!"--bind".equals(args.get(i))) {
                continue;
            }
            String[] binding = args.get(i + 1).split(":", 3);
            switch (binding[1]) {
                case "i":
                    values.put(binding[0], Integer.parseInt(binding[2]));
                    break;
                case "l":
                    values.put(binding[0], Long.parseLong(binding[2]));
                    break;
                case "d":
                    values.put(binding[0], Double.parseDouble(binding[2]));
                    break;
                case "b":
                    values.put(binding[0], Boolean.parseBoolean(binding[2]));
                    break;
                default:
                    values.put(binding[0], binding[2]);
            }
        }
        return values;
    }

    /** Splits a line into words as a shell does; '...' and "..." quote. */
    static List<String> tokenize(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                if (c == '\'' || c == '"') {
                    quote = c;
                } else {
                    word.append(c);
                }
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
