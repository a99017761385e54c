/*
 * Checks and requests runtime permissions through the support library's ActivityCompat.
 * getDeniedPermissions narrows a list to the permissions not yet granted; passing that to
 * requestPermissions asks only for those, and the answer reaches the activity's permission-result
 * callback with the same request code.
 */
package com.RenvoZa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检查与请求的工具类
 */
public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return the permissions that are not granted yet
     */
    public static String[] getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        // Input order is kept, and if every permission is granted the result is an empty array.
        return denied.toArray(new String[0]);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
