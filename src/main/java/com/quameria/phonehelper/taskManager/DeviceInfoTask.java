/*
 * Gathers device identity and storage sizes while WRITE_EXTERNAL_STORAGE is held and publishes
 * them under DEVICE_INFO. The full record is written to local storage by StorageUtil.saveToLocal,
 * and only a small {type, name} descriptor goes into the shared Task registry, so a reader of the
 * registry gets the name and loads the data from storage. Without the permission the task calls
 * requestPermiss and saves nothing. It returns null in both cases, so results reach callers only
 * through the registry and the saved file.
 */
package com.quameria.phonehelper.taskManager;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import com.quameria.phonehelper.bean.Task;
import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.utils.StorageUtil;

import java.text.NumberFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quameria.phonehelper.service.FileService.*;

/**
 * deviceInfo: the model and the storage sizes.
 */
public class DeviceInfoTask extends BaseTask {
    private static final String TAG = DeviceInfoTask.class.getSimpleName();

    public DeviceInfoTask(Context context, String connectModel) {
        super(context, connectModel);
    }

    @Override
    protected Object doTask() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean isAllow = PermissionUtil.hasPermission(context, permissions);
        Log.i(TAG, "run: isAllow:" + isAllow);
        if (isAllow) {
            long totalSdcardSize = 0, availSdcardSize = 0, totalSysSize = 0, availSysSize = 0;
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(2);

            List<Long> sdcardSizes = StorageUtil.readSDCard();
            // Index 0 is read as the total and index 1 as the available size; a list with fewer
            // than two entries leaves both at 0, which then formats as a zero size.
            if (sdcardSizes.size() > 1) {
                totalSdcardSize = sdcardSizes.get(0);
                availSdcardSize = sdcardSizes.get(1);
            }

            List<Long> sysSizes = StorageUtil.readSystem();
            // The system partition follows the same rule: fewer than two entries keeps both sizes
            // at 0.
            if (sysSizes.size() > 1) {
                totalSysSize = sysSizes.get(0);
                availSysSize = sysSizes.get(1);
            }

            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // clientId is ANDROID_ID and the serial joined with no separator, so an ID "abc" and a
            // serial "123" give "abc123".
            String id = androidID + Build.SERIAL;

            try {
                JSONObject deviceObj = new JSONObject();
                deviceObj.put("type", "deviceInfo");
                deviceObj.put("name", DEVICE_INFO);
                deviceObj.put("clientId", id);
                deviceObj.put("deviceId", Build.SERIAL);
                deviceObj.put("MANUFACTURER", Build.MANUFACTURER);
                deviceObj.put("PRODUCT", Build.PRODUCT);
                deviceObj.put("VERSION", Build.VERSION.RELEASE);
                deviceObj.put("MODEL", Build.MODEL);
                deviceObj.put("TOTAL_SYS_SIZE", totalSysSize);
                deviceObj.put("AVAIL_SYS_SIZE", availSysSize);

                // Each size goes out twice: as a raw byte count and as a readable string from
                // Formatter.formatFileSize, which is localized through the context.
                deviceObj.put("SHOW_SYS_SIZE", Formatter.formatFileSize(context, totalSysSize));
                deviceObj.put("SHOW_AVAIL_SYS_SIZE", Formatter.formatFileSize(context, availSysSize));

                deviceObj.put("TOTAL_SDCARD_SIZE", totalSdcardSize);
                deviceObj.put("AVAIL_SDCARD_SIZE", availSdcardSize);

                deviceObj.put("SHOW_SDCARD_SIZE", Formatter.formatFileSize(context, totalSdcardSize));
                deviceObj.put("SHOW_AVAIL_SDCARD_SIZE", Formatter.formatFileSize(context, availSdcardSize));
                // The registry keeps only this descriptor, not deviceObj; the device data itself
                // is reachable only through the file saved under content.taskName.
                JSONObject object = new JSONObject();

                object.put("type", "deviceInfo");
                object.put("name", "deviceInfo");

                Task.TaskContent content = new Task.TaskContent();
                content.taskName = DEVICE_INFO;
                content.object = object;

                // The file is written before the registry entry is added, so anything that reacts
                // to the entry finds the data already saved.
                StorageUtil.saveToLocal(context, content.taskName, deviceObj.toString());
                Task.getInstance().add(content.taskName, content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // On this branch nothing is saved or registered, and requestPermiss gets null.
            requestPermiss(null);
        }
        return null;
    }
}
