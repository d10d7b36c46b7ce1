package com.quameria.phonehelper.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user, through the activity, for those of the permissions that aren't granted yet.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 2;
    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the permissions asked for; none when all are granted.
     */
    public String[] requestPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtil.hasPermission(activity, new String[]{permission})) {
                missing.add(permission);
            }
        }
        String[] asked = missing.toArray(new String[0]);
        if (asked.length > 0) {
            activity.requestPermissions(asked, REQUEST_CODE);
        }
        return asked;
    }
}
