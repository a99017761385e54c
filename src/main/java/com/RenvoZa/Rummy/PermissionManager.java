/*
 * Checks and requests runtime permissions and reports outcomes to a Unity GameObject.
 * checkPermission records the request code, asks the system for any permissions not yet granted,
 * and immediately returns "code&true" or "code&false". The later system answer comes in through
 * onRequestPermissionsResult, which MainActivity forwards to it, and is sent as the same string to
 * RequestPermissionsResult on the most recently bound object. Init must be called with an Activity
 * before checkPermission, because the context is cast to Activity.
 */
package com.RenvoZa.Rummy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    public static final String TAG =  "checkPermission";
    /**
     * Set by Init; it must be an Activity, because getActivity and requestPermissions both cast
     * it.
     */
    Context mContext;

    /**
     * Unity object named by the latest checkPermission call with a non-empty list; later calls
     * replace it, so results for earlier requests go to the newest object.
     */
    private String mBindObjectName = "";
    /**
     * Request codes, kept as strings, that checkPermission has seen; each is stored once, and only
     * results carrying one of these codes are forwarded.
     */
    private List<String> listRequestCode = new ArrayList<>();

    // 主线程handler
    protected static Handler sMainThreadHandler = null;

    /**
     * Lazy singleton created on first call, with no locking.
     */
    public static PermissionManager GetInstance() {
        if (_Instance == null) {
            _Instance = new PermissionManager();
        }
        return _Instance;
    }

    private static PermissionManager _Instance;
    public void Init(Context context) {
        mContext = context;
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }

    /**
     * Uses sMainThreadHandler when it is set, otherwise the activity's runOnUiThread.
     */
    public void runOnMainThread(Runnable r) {
        if (sMainThreadHandler != null) {
            sMainThreadHandler.post(r);
        } else {
            getActivity().runOnUiThread(r);
        }
    }


    /**
     * Example: code 5 with one ungranted permission shows the system dialog and returns "5&false";
     * if everything is already granted it returns "5&true" with no dialog. A null array throws in
     * the log line and returns "", and an empty one also returns "".
     */
    public String checkPermission(String bindObjectName,int nRequestCode, String[] permissions) {
        try {
            TFDebugLog.d(TAG, "Java CheckPermission ing ---bindObjectName:" + bindObjectName + " requestCode:" + nRequestCode + " permissions:" + permissions.length);
            // The code is recorded even when the list is empty, so a later result with this code
            // is still forwarded.
            String sRequestCode = Integer.toString(nRequestCode);
            if(!listRequestCode.contains(sRequestCode))
                listRequestCode.add(sRequestCode);
            if(permissions != null && permissions.length > 0){
                mBindObjectName = bindObjectName;

                boolean isPermissioned = true;
                List<String> listPermissions = new ArrayList<>();

                for (int i = 0;i < permissions.length; i++){
                    String permission = permissions[i];
                    TFDebugLog.d(TAG, "permissions " + i + ":" + permission);
                    listPermissions.add(permission);
                }

                List<String> listReqPermissions = new ArrayList<>();
                for (int i = 0; i < listPermissions.size(); i++) {
                    String permission = listPermissions.get(i);
                    if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                        listReqPermissions.add(permission);
                        isPermissioned = false;
                    }
                }

                String[] ReqPermissions = new String[listReqPermissions.size()];
                listReqPermissions.toArray(ReqPermissions);

                if (!isPermissioned) {
                    if (ReqPermissions.length <= 0) {
                        TFDebugLog.d(TAG, "ReqPermissions is nil");
                        return "";
                    }
                    ActivityCompat.requestPermissions((Activity) mContext, ReqPermissions, nRequestCode);
                }
                return nRequestCode + "&" + (isPermissioned ? "true":"false");
            }else{
                TFDebugLog.d(TAG, "permissions is nil");
            }
        }catch (Exception e){
            TFDebugLog.e(TAG,e.toString());
        }
        return "";
    }

    /**
     * Only the first grant result decides the outcome, so a multi-permission request counts as
     * granted whenever the first permission was granted. An empty grantResults array throws at
     * index 0 and is only logged, so no Unity message is sent.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try{
            String requestCodeStr = Integer.toString(requestCode);
            boolean isPermissioned;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TFDebugLog.d(TAG,requestCode + " permission is successfully！");
                isPermissioned = true;
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                TFDebugLog.d(TAG,requestCode + " permission is not successfully！");
                isPermissioned = false;
            } else {
                isPermissioned = false;
                TFDebugLog.d(TAG,requestCode + " permission is not successfully！");
            }

            final String resultStr =  isPermissioned ?  "true" : "false";

            // Results with codes never passed to checkPermission, such as those of MainActivity's
            // own requests, produce no Unity message.
            if(listRequestCode.contains(requestCodeStr))
            {
                // The Unity message is posted to the UI thread instead of being sent from the
                // calling thread.
                runOnMainThread(new Runnable() {
                    public void run() {
                        try{
                            UnityPlayer.UnitySendMessage(mBindObjectName,"RequestPermissionsResult",requestCodeStr + "&" + resultStr);
                        }catch (Exception e1){
                            TFDebugLog.d(TAG,"Please retry in a few seconds.");
                        }
                    }
                });
            }
        }catch (Exception e){
            TFDebugLog.e(TAG,e.toString());
        }
    }
}
