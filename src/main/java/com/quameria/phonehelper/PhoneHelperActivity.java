/*
 * Registers a receiver for FileService's three permission actions, makes the phonehelper/ folder
 * on external storage, then starts FileService. Each broadcast the service sends becomes a
 * permission request for the matching group: the SMS action asks for READ_SMS and RECEIVE_SMS, the
 * call action asks for the call log pair, and any other action asks for all eight. The receiver
 * lives from onCreate to onDestroy, so requests are only answered while the activity exists.
 */
package com.quameria.phonehelper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quameria.phonehelper.permission.PermissionHelper;
import com.quameria.phonehelper.service.FileService;
import com.quameria.phonehelper.utils.StorageUtil;

import java.io.File;

/**
 * The launcher: makes the phonehelper/ folder, starts FileService and asks the user for the permissions that it reports missing.
 */
public class PhoneHelperActivity extends AppCompatActivity {
    private static final String TAG = PhoneHelperActivity.class.getSimpleName();

    /**
     * The full set, asked for on ACTION_ACTIVITY_PERMISS. PermissionHelper drops those already
     * granted, so sending the same broadcast again asks only for what is still missing.
     */
    private static final String[] ALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };
    private static final String[] SMS_PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
    };
    private static final String[] CALL_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private MsgReceiver msgReceiver;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionHelper(this);
        msgReceiver = new MsgReceiver();
        // The filter lists exactly the actions onReceive tells apart; an action not added here
        // never reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(FileService.ACTION_ACTIVITY_PERMISS);
        filter.addAction(FileService.ACTION_PERMISS_SMS_LOCAL);
        filter.addAction(FileService.ACTION_PERMISS_CALL_LOCAL);
        // The receiver is in place before startService, so broadcasts the service sends from then
        // on are caught.
        registerReceiver(msgReceiver, filter);
        // mkdir creates only the final directory and its result is not checked; the service is
        // started whether or not the folder now exists.
        File rootDir = new File(StorageUtil.getSdcardFilePath("/phonehelper/"));
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        startService(new Intent(this, FileService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; after this, permission broadcasts go unanswered
        // until the activity is created again.
        unregisterReceiver(msgReceiver);
    }

    /**
     * Takes FileService's permission broadcasts and asks for what is missing of them.
     */
    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "MsgReceiver: action:" + action);
            // ACTION_ACTIVITY_PERMISS matches neither branch and falls to the else branch, which
            // asks for every permission.
            if (FileService.ACTION_PERMISS_SMS_LOCAL.equals(action)) {
                permissionHelper.requestPermissions(SMS_PERMISSIONS);
            } else if (FileService.ACTION_PERMISS_CALL_LOCAL.equals(action)) {
                permissionHelper.requestPermissions(CALL_PERMISSIONS);
            } else {
                permissionHelper.requestPermissions(ALL_PERMISSIONS);
            }
        }
    }
}
