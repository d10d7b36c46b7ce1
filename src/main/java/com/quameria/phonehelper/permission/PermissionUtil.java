package com.quameria.phonehelper.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * Whether every one of the permissions is granted to the app.
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
