/*
 * Wraps runtime permission requests for one Activity. requestPermissions asks the
 * PermissionInterface for the permissions behind a key and has PermissionUtil filter them down to
 * those still denied. It requests only those, or reports success at once when none are left.
 * requestPermissionsResult takes the platform's result arrays and turns them into a success or
 * failure callback on the same interface, chosen by request code. The install-packages code takes
 * its own path: when not granted, it shows a dialog whose OK button opens the system
 * unknown-sources screen.
 */
package com.RenvoZa.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * 权限处理的帮助类
 */
public class PermissionHelper {
    /**
     * Request code for startActivityForResult when opening the unknown-sources settings screen.
     * Its result arrives through the activity's activity-result callback, not through
     * requestPermissionsResult.
     */
    public static final int GET_UNKNOWN_APP_SOURCES = 4;
    /**
     * Keys handed to PermissionInterface.getPermissions. Which permissions each key stands for is
     * decided by the interface implementation, not here.
     */
    public static final String REQUEST_ALL = "ALL";
    public static final String REQUEST_SMS = "SMS";
    public static final String REQUEST_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    /**
     * requestPermissionsResult handles all five codes from 10000 to 10004. Any other code makes it
     * return false.
     */
    public static final int REQUEST_COMMON_CODE = 10000;
    public static final int REQUEST_INSTALL_PACKAGES_CODE = 10001;
    public static final int REQUEST_SINGLE_CODE = 10002;
    public static final int REQUEST_CODA_SMS_CODE = 10003;
    public static final int REQUEST_MIMOPAY_SMS_CODE = 10004;


    private Activity mActivity;
    private PermissionInterface mPermissionInterface;

    /**
     * The activity is kept for the helper's lifetime because the dialog listeners use it after
     * requestPermissionsResult has returned.
     */
    public PermissionHelper(@NonNull Activity activity, @NonNull PermissionInterface inter) {
        mActivity = activity;
        mPermissionInterface = inter;
    }

    /**
     * 请求尚未授权的权限，全部已授权时直接回调成功
     *
     * @param requestKey  权限组对应的key
     * @param requestCode 请求码
     */
    public void requestPermissions(String requestKey, int requestCode) {
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(mActivity, mPermissionInterface.getPermissions(requestKey));
        // A null result and an empty array are treated alike, as nothing left to request.
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            PermissionUtil.requestPermissions(mActivity, deniedPermissions, requestCode);
        } else {
            // When nothing needs requesting, the success callback runs synchronously inside this
            // call.
            mPermissionInterface.requestPermissionsSuccess(requestCode);
        }
    }


    /**
     * Returns true for the five known codes, so a caller can pass any other code on to other
     * handlers.
     */
    public boolean requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println(" requestPermissionsResult" + requestCode);
        boolean result = false;
        if (requestCode == REQUEST_INSTALL_PACKAGES_CODE) {
            // Only the first entry is checked. An empty array, as after a cancelled request, falls
            // into the dialog path.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("requestResult", "grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED");
                mPermissionInterface.requestPermissionsSuccess(REQUEST_INSTALL_PACKAGES_CODE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("安装应用需要打开未知来源权限，请去设置中开启权限");
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Below API 26 the OK button does nothing, and neither callback fires.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                            mActivity.startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
                        }
                    }
                });

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds its own one-element arrays naming REQUEST_INSTALL_PACKAGES as
                        // denied, rather than passing on the received arrays.
                        mPermissionInterface.requestPermissionsFail(REQUEST_INSTALL_PACKAGES_CODE, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[]{PackageManager.PERMISSION_DENIED});
                    }
                });

                builder.create().show();
            }
            // Set to true at once, while the dialog's outcome is still pending.
            result = true;
        } else if (requestCode == REQUEST_SINGLE_CODE) {
            boolean isAllGranted = true;//是否全部权限已授权
            // A single DENIED entry fails the whole request. An empty array leaves isAllGranted
            // true, so it is reported as success.
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                mPermissionInterface.requestPermissionsSuccess(requestCode);
            } else {
                mPermissionInterface.requestPermissionsFail(requestCode, permissions, grantResults);
            }
            result = true;
        } else if (requestCode == REQUEST_COMMON_CODE || requestCode == REQUEST_CODA_SMS_CODE || requestCode == REQUEST_MIMOPAY_SMS_CODE) {
            boolean isAllGranted = true;//是否全部权限已授权
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                mPermissionInterface.requestPermissionsSuccess(requestCode);
            } else {
                mPermissionInterface.requestPermissionsFail(requestCode, permissions, grantResults);
            }
            result = true;
        }
        return result;
    }
}
