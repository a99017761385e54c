/*
 * Collects device and network facts and performs small platform actions for the game side, using
 * the one Activity stored by Init. The static helpers reach that Activity through getActivity, so
 * Init must run first; otherwise lookups throw or, where caught, fall back to empty or default
 * results. getIMEI builds a single '&'-joined key:value string from the model, OS release,
 * dual-SIM ids from getimei and the Wi-Fi MAC. It clears that string unless the primary device id
 * passes check. getimei tries vendor-specific reflection probes in turn and keeps the first that
 * fills both slots.
 */
package com.RenvoZa.Rummy;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.cocos2dx.plugin.PluginWrapper;

public class AppJniHelper {

    /**
     * Set by Init and read by every static helper here; it stays null until Init runs.
     */
    private static Activity sActivity = null;
    private static AppJniHelper _instance = null;

    /**
     * Makes Init keep only the first Activity passed to the single instance; later calls change
     * nothing.
     */
    private boolean sInited = false;

    private AppJniHelper()
    {
    }

    public static AppJniHelper getInstance()
    {
        // Lazily creates the instance on the first call; later calls return the same object.
        if (_instance == null)
        {
            _instance = new AppJniHelper();
        }

        return _instance;
    }

    public void Init(Activity activity)
    {
        if (!sInited)
        {
            // The result is unused, but a null activity throws here, before sActivity or sInited
            // change.
            activity.getApplicationInfo();

            sActivity = activity;

            sInited = true;
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * For example, with no dual-SIM ids and no MAC, a valid id D gives
     * "model:M&version_release:R&mac:&imei:D".
     */
    public static String getIMEI() {
        String deviceInfo = "";
        try {
            TFDebugLog.d("getIMEI", "get imei ing ....");
            TelephonyManager tm = (TelephonyManager) getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String tmDevice =  tm.getDeviceId();
            boolean  validImei = false;
            // A null or empty id leaves validImei false, and that later blanks the whole result.
            if (!TextUtils.isEmpty(tmDevice) ) {
                validImei = check(tmDevice);
            }
            deviceInfo = "";
            String deviceModel = "", os_version = "";
            deviceModel = Build.MODEL;
            os_version = Build.VERSION.RELEASE;

            deviceInfo += "model:";
            deviceInfo += deviceModel;
            deviceInfo += "&version_release:";
            deviceInfo += os_version;


            String[]  tmdeviceimei = getimei();
            // getimei fills either both slots or neither, so the imei1 and imei2 keys appear
            // together or not at all.
            if ( tmdeviceimei[0] != null && tmdeviceimei[1] != null){
                deviceInfo += "&imei1:";
                deviceInfo += tmdeviceimei[0];
                deviceInfo += "&imei2:";
                deviceInfo += tmdeviceimei[1];
            }

            String deviceMac = getWifiMac();
            deviceInfo += "&mac:";
            deviceInfo += deviceMac;

            // without a valid IMEI nothing is reported
            if (validImei) {
                deviceInfo += "&imei:";
                deviceInfo += tmDevice;
            } else {
                deviceInfo = "";
            }

        } catch (Exception e) {
            deviceInfo = "";
            TFDebugLog.e("getIMEI", " Exception : " + e.toString());
        }
        return deviceInfo;
    }

    /**
     * Rejects only the empty string and the all-zero ids of 15 and 14 characters; any other
     * content, including non-digits, passes, and null throws.
     */
    public static boolean check(String imei) {
        boolean result = true;

        if (imei.isEmpty()) {
            return false;
        }

        if (imei.equals("000000000000000") || imei.equals("00000000000000")) {
            return false;
        }
        return result;
    }

    public static String GetDeviceModuleName(){
        String deviceModel = Build.MODEL;
        TFDebugLog.d("MainActivity", "DeviceModuleName :  " + deviceModel);
        return deviceModel;
    }
    /**
     * Returns the connection MAC with colons removed, so "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff". A missing manager, info or address, or any exception, gives an empty string.
     */
    public static String getWifiMac() {
        String wifi_mac = "";
        try {
            WifiManager wifiMan = (WifiManager) getActivity().getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            if (wifiMan != null) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();

                // getMacAddress()   可能返回了null，需要做防错处理。
                if (wifiInf != null && wifiInf.getMacAddress() != null) {
                    wifi_mac = wifiInf.getMacAddress().replaceAll(":", "");
                }
            }
        } catch (Exception e) {
            wifi_mac = "";
            TFDebugLog.e("getWifiMac", " Exception : " + e.toString());
            e.printStackTrace();
        }
        return wifi_mac;
    }

    /**
     * Targets a fixed browser component when the device has it, else any app that views the link.
     */
    public static void openURL(String str) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(str);
        intent.setData(content_url);
        // Makes the intent explicit for that browser class. resolveActivity returns null when the
        // class is absent, and setComponent(null) then turns the intent back into an implicit
        // VIEW. Both steps use MainActivity's context, not sActivity.
        intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        if (MainActivity.getContext().getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
        MainActivity.getContext().startActivity(intent);
    }

    /**
     * True only when an active network exists and reports itself available; any exception,
     * including a null Activity, gives false.
     */
    public static boolean isNetworkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
        }

        return bRet;
    }


    /**
     * Only NameNotFoundException, thrown when the package is absent, maps to false; any other
     * exception, such as a null Activity, propagates to the caller.
     */
    public static boolean IsFacebookAppInstalled() {
        boolean ret = true;
        try {
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }

        Log.d("appActivityIniHelper ", "IsFacebookAppInstalled: " + ret);
        return ret;
    }


    /**
     * Instance method that uses sActivity. It first opens the Facebook app with a link whose form
     * depends on the app's versionCode, then returns. If the app is missing (getPackageInfo
     * throws) or starting it fails, it falls through and opens the plain url with any viewer.
     */
    public void OpenFaceBookApp(String url, String fbId) {
        Log.d("JniHelperOpenFaceBook", "openFaceBookApp url: " + url + " fbId: " + fbId);

        try {
            if (fbId == null || fbId.isEmpty()) {
                // fall back to the default page id
                fbId = "YOUR_FACEBOOK_PAGE_ID";
            }

            int versionCode = sActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            String version = Integer.toString(versionCode);

            Log.d("openFaceBookApp", version);


            // At or above this versionCode the whole url is wrapped in a facewebmodal link. Below
            // it only the page id is sent, so fbId matters only on that branch.
            if (versionCode >= 3002850) {
                Log.d("JniHelperOpenFaceBook", "versionCode lager " + versionCode);
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + url);
                sActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

            } else {
                Log.d("JniHelperOpenFaceBook", "versionCode small " + versionCode);
                Uri uri = Uri.parse("fb://page/" + fbId);
                sActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            // Skips the plain-url fallback once the app link has started without throwing.
            return;
        }
        catch(Exception e) {

            Log.e("OpenFacebookApp", "open facebool app failed. e: " + e.toString());
        }

        // Reached only after the first block threw; failure here is only logged.
        try {
            sActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e) {
            Log.e("OpenFacebookApp", "open url by webview failed. e: " + e.toString());
        }

    }


    /**
     * False for a null context, when the system has no Wi-Fi network info, or when Wi-Fi is not connected.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Queries the Wi-Fi network type directly, whether or not it is the active network.
            NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Same check as isWifiConnected but for TYPE_MOBILE. It is an instance method, so callers go
     * through getInstance().
     */
    public boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Returns the ConnectivityManager TYPE_ constant of an available active network, or -1 for a
     * null context or no usable network. Unlike getNetworkType it keeps the raw type.
     */
    public static int getConnectedType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable())
            {
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }


    /**
     * Posts the write to the main thread through PluginWrapper, so it returns before the copy
     * happens. Errors inside the runnable are logged there; the outer catch only covers a failure
     * to post.
     */
    public static void copyStrToClip(final String copyStr){
        try
        {
            PluginWrapper.runOnMainThread(new Runnable() {
                public void run() {
                    try {
                            ClipboardManager c = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            c.setPrimaryClip(ClipData.newPlainText("mytext", copyStr));
                    } catch(Exception e) {
                        TFDebugLog.e("Copy Err ","getSystemService" + e.toString());
                    }
                }
            });
        }catch (Exception e)
        {
            TFDebugLog.e("copy error", e.getStackTrace().toString());
        }

    }
    /**
     * Reads on the calling thread and returns the first item's text. It returns an empty string
     * when there is no clip, the clip has no items, the item has no text, or the read throws.
     */
    public static String getStrFromClip()
    {
        try {
            ClipboardManager c = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = c.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                return clip.getItemAt(0).getText().toString();
            }
        } catch (Exception e) {
            TFDebugLog.e("Paste Err ", "getSystemService" + e.toString());
        }
        return "";
    }



    // -1: no network, 100: wifi, 0: mobile or other
    public static int getNetworkType() {
        // Starts at 0, so an active network of any other type keeps 0, and an exception resets to
        // 0 rather than -1.
        int bRet = 0;
        try {
            ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = -1;
            } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                bRet = 100;
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                bRet = 0;
            }
        } catch (Exception e) {
            TFDebugLog.e("NetworkType", "Fail to check network status" + e.toString());
            bRet = 0;
        }

        return bRet;
    }



    /**
     * Returns two nulls unless some probe fills both slots, in which case that probe's array is
     * returned. Order: getDeviceIdBySlot probe, Qualcomm, MTK getDefault, MTK getDeviceIdGemini,
     * Spreadtrum; the first complete one wins, and exceptions are swallowed.
     */
    public static String[] getimei()
    {
        String[] deviceId = new String[2] ;
        try
        {
            String[] tmdvImei  = getImeisunsang();
            if ( tmdvImei[0] != null && tmdvImei[1] != null) {
                deviceId = tmdvImei;
            }else{
                // 高通
                tmdvImei =  IMEI_initQualcommDoubleSim();
                if ( tmdvImei[0] != null && tmdvImei[1] != null) {
                    deviceId = tmdvImei;
                }else{
                    // mtk getDefault
                    tmdvImei =  IMEI_initMtkSecondDoubleSim();
                    if ( tmdvImei[0] != null && tmdvImei[1] != null) {
                        deviceId = tmdvImei;
                    }else{
                        // mtk getDeviceIdGemini
                        tmdvImei =  IMEI_initMtkDoubleSim();
                        if ( tmdvImei[0] != null && tmdvImei[1] != null) {
                            deviceId = tmdvImei;
                        }else{
                            // spreadtrum
                            tmdvImei =  IMEI_initSpreadDoubleSim();
                            if ( tmdvImei[0] != null && tmdvImei[1] != null) {
                                deviceId = tmdvImei;
                            }
                        }
                    }
                }

            }
        }catch (Exception e)
        {
        }
        return deviceId;
    }

    //check imei
    private  static Boolean checkimei(String  IMEI){
        // Accepts lengths 11 through 19 only; a 15-character id passes and a 10-character one
        // fails. The characters themselves are not inspected.
        Integer LEN = IMEI.length();
        if( LEN > 10 && LEN < 20  ){
            return  true;
        }
        return  false;

    }

    //获取MTK双卡IMEI1
    private static String[] IMEI_initMtkDoubleSim() {
        String[] imei =  new String[2];
        try {
            TelephonyManager telephonyManager  = (TelephonyManager)getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // If the hidden class is absent this throws, the outer catch swallows it, and both
            // slots stay null.
            Class<?>  c=Class.forName("com.android.internal.telephony.Phone");
            Integer SIM_1 = 0;
            Integer SIM_2 = 1;
            // Slot indices default to 0 and 1 and take the GEMINI_SIM_1/2 values when both fields
            // exist; if either lookup fails, both revert to 0 and 1.
            try {
                Field fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                SIM_1 = (Integer)fields1.get(null);

                Field fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                SIM_2 = (Integer)fields2.get(null);
            }	catch (Exception e) {
                SIM_1 = 0;
                SIM_2 = 1;
            }
            // A missing method, or a null id that makes trim throw, aborts the probe. Slots filled
            // before that keep their values, which getimei then rejects as incomplete.
            Method m1 = TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini", int.class);
            String  simid1 = (String)m1.invoke( telephonyManager, SIM_1 );
            simid1 =  simid1.trim();
            // An id outside the accepted length range leaves its slot null, which makes getimei
            // skip this probe.
            if(checkimei(simid1)){
                imei[0] = simid1;
            }
            String simid2 = (String)m1.invoke( telephonyManager,  SIM_2	);
            simid2 =  simid2.trim();
            if(checkimei(simid2)){
                imei[1] = simid2;
            }
        } catch (Exception e) {
        }

        return imei;
    }

    //获取MTK双卡IMEI2
    private static String[] IMEI_initMtkSecondDoubleSim() {
        String[] imei =  new String[2];
        try {
            TelephonyManager telephonyManager  =  (TelephonyManager)getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Class<?>  c=Class.forName("com.android.internal.telephony.Phone");
            Integer SIM_1 = 0;
            Integer SIM_2 = 1;
            // Same slot-index lookup as in IMEI_initMtkDoubleSim.
            try {
                Field fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                SIM_1 = (Integer)fields1.get(null);

                Field fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                SIM_2 = (Integer)fields2.get(null);
            }	catch (Exception e) {
                SIM_1 = 0;
                SIM_2 = 1;
            }
            // getDefault(int) is invoked on the system manager to obtain a per-slot
            // TelephonyManager, and each slot's id then comes from that manager's getDeviceId.
            Method mx = TelephonyManager.class.getMethod("getDefault" , int.class);
            TelephonyManager tm1 =  (TelephonyManager) mx.invoke( telephonyManager,	SIM_1);

            String  simid1 = tm1.getDeviceId();
            simid1 =  simid1.trim();
            if(checkimei(simid1)){
                imei[0] = simid1;
            }
            TelephonyManager tm2 =  (TelephonyManager) mx.invoke( telephonyManager,	SIM_2);

            String simid2 = tm2.getDeviceId();
            simid2 =  simid2.trim();
            if(checkimei(simid2)){
                imei[1] = simid2;
            }
        } catch (Exception e) {
        }

        return imei;
    }

    //获取spreadTm的IMEI
    private static String[] IMEI_initSpreadDoubleSim() {
        String[] imei = new String[2];
        try {
            Class<?>  c=Class.forName("com.android.internal.telephony.PhoneFactory");
            Method m = c.getMethod("getServiceName",String.class, int.class );
            // The name returned for slot 1 is later passed to getSystemService to get the second
            // slot's manager; slot 0 uses the ordinary telephony service.
            String spreadTmService =(String) m.invoke(c,Context.TELEPHONY_SERVICE ,1);
            //双卡0默认调用，1去实例化
            TelephonyManager telephonyManager = (TelephonyManager)getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE );
            String imei0 = telephonyManager.getDeviceId();
            imei0 =  imei0.trim();
            if(checkimei(imei0)){
                imei[0] = imei0;
            }

            TelephonyManager telephonyManager1 = (TelephonyManager) getActivity()
                    .getSystemService(spreadTmService);
            String imei1 = telephonyManager1.getDeviceId();
            imei1 =  imei1.trim();
            if(checkimei(imei1)){
                imei[1] = imei1;
            }
        } catch (Exception e) {
        }

        return imei;
    }

    //高通 - 高通MSM 设备
    public static String[] IMEI_initQualcommDoubleSim() {
        String[] imei = new String[2];
        try {
            TelephonyManager systemService = (TelephonyManager)getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> cx = Class.forName("android.telephony.MSimTelephonyManager") ;
            Object obj = getActivity().getSystemService("phone_msim") ;
            Integer SIM_1 = 0;
            Integer SIM_2 = 1;
            // Reflects getDeviceId(int) on MSimTelephonyManager and calls it on the "phone_msim"
            // service with fixed slots 0 and 1. If the class or service is absent, it throws and
            // both slots stay null.
            Method md = cx.getMethod("getDeviceId" , int.class) ;
            String imei1 =  (String) md.invoke(obj , SIM_1);
            imei1 = imei1.trim();
            if(checkimei(imei1)){
                imei[0] = imei1;
            }

            String imei2 =  (String) md.invoke(obj , SIM_2);
            imei2 = imei2.trim();
            if(checkimei(imei2)){
                imei[1] = imei2;
            }
        } catch (Exception  e) {
        }
        return imei ;
    }

    //双卡双待 IME 通过getDeviceIdBySlot
    private static String[] getImeisunsang()
    {

        // Tries getDeviceIdGemini for slots 0 and 1, then getDeviceId(int) if that fails for
        // either slot. Values are stored without length checks, and a null result stays null,
        // which getimei treats as incomplete.
        String[] imei  = new String[2] ;
        try {
            //双卡0默认调用，1去实例化
            String imsiSIM1 =  getDeviceIdBySlot(getActivity(), "getDeviceIdGemini", 0);
            imei[0] =imsiSIM1;
            String imsiSIM2 =  getDeviceIdBySlot(getActivity(), "getDeviceIdGemini", 1);
            imei[1] =imsiSIM2;
        } catch (GeminiMethodNotFoundException e) {
            e.printStackTrace();

            try {
                String imsiSIM1 =  getDeviceIdBySlot(getActivity(), "getDeviceId", 0);
                imei[0] =imsiSIM1;
                String imsiSIM2 =  getDeviceIdBySlot(getActivity(), "getDeviceId", 1);
                imei[1] =imsiSIM2;
            } catch (GeminiMethodNotFoundException e1) {

                //Call here for next manufacturer's predicted method name if you wish
                e1.printStackTrace();
            }
        }

        return imei;
    }


    /**
     * Looks up predictedMethodName(int) on the runtime class of the system TelephonyManager, so
     * public methods of a vendor subclass are found, and calls it with slotID. Any failure, not
     * only a missing method, is rethrown as GeminiMethodNotFoundException carrying the name. A
     * null return gives null; anything else is converted with toString().
     */
    private static String getDeviceIdBySlot(Context context,
                                            String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        String imsi = null;

        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try{

            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimID.invoke(telephony, obParameter);

            if(ob_phone != null){
                imsi = ob_phone.toString();

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return imsi;
    }

    /**
     * Checked signal that a reflective per-slot lookup failed; its message is the method name that
     * was tried.
     */
    private static class GeminiMethodNotFoundException extends Exception {
        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }


    /**
     * Returns this package's versionCode. Unlike most helpers here it does not swallow failures:
     * any exception, including a null Activity before Init, is rethrown unchecked.
     */
    public static int getAppVersion() {
        try {
            Context context = getActivity();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            throw new RuntimeException("Could not get package name: " + e.toString());
        }
    }


}
