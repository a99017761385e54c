/*
 * Hosts the Unity player and serves as the Java side of the game. onCreate stores the instance in
 * a static field, hands it to PermissionManager, starts crash reporting, covers the player with a
 * splash image, initialises two helper singletons and, on API 23 and above, builds the
 * PermissionHelper that later permission calls use. Callers reach the payment, device, memory,
 * messaging, asset and permission services through the Init and Get methods, most of which return
 * a shared singleton typed as Object. Activity results are dispatched by request code to the
 * Fortumo or Google Play payment handler. Permission results go first to PermissionHelper, which
 * is built with this activity as its PermissionInterface, and otherwise to PermissionManager.
 */
package com.RenvoZa.Rummy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.RenvoZa.Payment.GooglePay.IABGooglePlay;
import com.RenvoZa.Payment.fortumo.TFFortumoPaymentService;
import com.RenvoZa.utils.PermissionHelper;
import com.RenvoZa.utils.PermissionInterface;
import com.RenvoZa.utils.PermissionUtil;
import com.androidnative.gcm.ANCloudMessageService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tencent.bugly.agent.GameAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Hashtable;

import org.cocos2dx.plugin.PluginWrapper;

public class MainActivity extends UnityPlayerActivity implements PermissionInterface {
    /**
     * Plugin object cached by InitMimopay; it is null until the first call and, being static,
     * outlives any single activity instance.
     */
    private static Object _mimopayInstance = null;
    /**
     * Set in onCreate and returned by both getContext and GetInstance, so both give null before
     * the first onCreate.
     */
    private static MainActivity sContext=null;
    private static String TAG = "MainActivity";
    private ImageView mLogoView = null;
    private Handler mHandler = null;
    /**
     * True while the splash fade is running; updatelogoAlpha clears it at alpha 0, which ends the
     * fade thread's loop and makes the handler remove the image.
     */
    private boolean isrung = true;
    /**
     * Current splash alpha on the 0 to 255 scale, starting fully opaque and lowered by 8 per fade
     * step.
     */
    private int logo_alpha = 255;
    /**
     * Created only on API 23 and above in checkVersion, so it stays null on older versions.
     */
    PermissionHelper mPermissionHelper = null;

    /**
     * Unity object and callback method names kept by JudgeHaspermission so that a later,
     * asynchronous permission answer can be reported; an empty string suppresses the callback.
     */
    private String mRequestControl = "";
    private String mRequestSuccessMethod = "";
    private String mRequestFailMethod = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        // PermissionManager casts this context to Activity to request permissions, so it must
        // receive the activity before any checkPermission call.
        PermissionManager.GetInstance().Init(sContext);

        BuglyInit();
        LogoViewInit();
        AppJniHelper.getInstance().Init(this);
        AssetsManager.GetInstance().Init(this);

        checkVersion();
    }

    private void checkVersion() {
        Log.e("UnityMainActivity", "checkVersion = " +  Build.VERSION.SDK_INT);
        // Runtime permission requests exist only from API 23, so the helper is built only there;
        // both branches then continue with initView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            mPermissionHelper = new PermissionHelper(this, this);
            initView();
        } else {
            initView();
        }
    }

    private void initView() {
        Log.e("UnityMainActivity", "initView");
    }

    public static Context getContext() {
        return sContext;
    }

    public static MainActivity GetInstance() {
        return sContext;
    }


    private void LogoViewInit()
    {
        TFDebugLog.d("初始化","安卓初始化");
        // The splash drawable is looked up by name at runtime; getIdentifier returns 0 when no
        // drawable called splash exists in the package.
        Resources resources = UnityPlayer.currentActivity.getResources();
        int splash_bg = resources.getIdentifier("splash", "drawable", UnityPlayer.currentActivity.getPackageName());
        mLogoView = new ImageView(UnityPlayer.currentActivity);
        mLogoView.setImageResource(splash_bg);
        mLogoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is added on top of the Unity player view, so it covers the game until the fade
        // removes it.
        mUnityPlayer.addView(mLogoView);

        // A Handler created with no arguments binds to the looper of the thread running onCreate,
        // so alpha changes sent from the fade thread are applied on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // API 16 and below use ImageView.setAlpha(int), later versions use
                    // setImageAlpha; both take the same 0 to 255 value.
                    if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN){
                        if (mLogoView != null) {
                            TFDebugLog.d("updatelogoAlpha",""+logo_alpha);
                            mLogoView.setAlpha(logo_alpha);
                            mLogoView.invalidate();
                        }
                    }else {
                        if (mLogoView != null) {
                            TFDebugLog.d("updatelogoAlpha",""+logo_alpha);
                            mLogoView.setImageAlpha(logo_alpha);
                            mLogoView.invalidate();
                        }
                    }

                    // When the fade has finished, the view is removed and the field nulled; the
                    // null checks above keep any message that arrives afterwards from touching it.
                    if (!isrung) {
                        TFDebugLog.d("Logo","remove logo come here");
                        mUnityPlayer.removeView(mLogoView);
                        mLogoView = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Starts a background thread that lowers the splash alpha every 30 ms. From 255, 31 steps of 8
     * reach 7, then one more step clamps to 0, so the fade takes 32 steps, roughly a second.
     */
    public void onCloseLogoActivity() {
        TFDebugLog.d("appActivity", "onGameLoadComplete");
        try {

            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    TFDebugLog.d("logo", "remove logo");
                    // The loop stops once the fade has completed or the handler has already
                    // removed the view.
                    while (isrung &&   mLogoView != null) {
                        try {
                            Thread.sleep(30);
                            TFDebugLog.d("thread", " updatelogoAlpha ");
                            updatelogoAlpha();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Lowers alpha by 8, clamping to 0 and ending the fade at that point, then sends an empty
     * message so the handler applies the value on the UI thread; for example 7 becomes 0 and
     * isrung becomes false.
     */
    private void updatelogoAlpha() {
        if (logo_alpha - 8 >= 0) {
            logo_alpha = logo_alpha - 8;
        } else {
            logo_alpha = 0;
            isrung = false;
        }
        mHandler.sendMessage(mHandler.obtainMessage());
    }


    /**
     * Binds the billing singleton to this activity, passes the public key under the key
     * GooglePlayAppKey, and returns the singleton as Object for the caller.
     */
    public Object InitGooglePay(String base64EncodedPublicKey) {
        IABGooglePlay mGooglePlay = IABGooglePlay.getInstance();
        mGooglePlay.init(this);

        Hashtable<String,String> cpInfo = new Hashtable<String,String>();
        cpInfo.put("GooglePlayAppKey",base64EncodedPublicKey);
        mGooglePlay.setUpIabHelper(cpInfo);
        return mGooglePlay;
    }

    public void SetGooglePayGameObjectName(String bindingGameObjectName) {
        IABGooglePlay.getInstance().SetBindingGameObjectName(bindingGameObjectName);
    }

    public Object GetGooglePayInstance() {
        return IABGooglePlay.getInstance();
    }

    public void QueryInventoryAsyc(String purchaseId){
        IABGooglePlay.getInstance().queryInventoryAsyc(purchaseId);
    }

    /**
     * Packs the product id and key under IAPId and IAPSecKey and hands the table to the billing
     * singleton.
     */
    public void PayForProduct(String productID, String secKey) {
        TFDebugLog.d("PayForProduct", productID);
        Hashtable<String, String> productTable = new Hashtable<String, String>();
        productTable.put("IAPId", productID);
        productTable.put("IAPSecKey", secKey);
        IABGooglePlay.getInstance().payForProduct(productTable);

    }

    private void BuglyInit() {
            GameAgent.initCrashReport("YOUR_BUGLY_APP_ID",false);
    }

    /**
     * Initialises the plugin wrapper and loads the IAPMimoPay plugin by class name only on the
     * first call; later calls return the cached object.
     */
    public Object InitMimopay() {
        if (_mimopayInstance == null) {
            PluginWrapper.init(this);
            _mimopayInstance = PluginWrapper.initPlugin("org.cocos2dx.plugin.IAPMimoPay");
            TFDebugLog.d("MainActivity", "g_MimopayInstance :  " + _mimopayInstance.toString());
        }
        return _mimopayInstance;
    }

    /**
     * Runs Init on the Fortumo service every time it is called, then returns the same singleton.
     */
    public Object InitFortumoPay() {
        //init fortumo payment service
        TFFortumoPaymentService.GetInstance().Init(this);
        return TFFortumoPaymentService.GetInstance();
    }

    /**
     * Launches the intent for a result so that onActivityResult can dispatch the answer by
     * requestCode; a launch failure is logged instead of thrown.
     */
    public void StartActivity(Intent intent, int requestCode)
    {
        try
        {
            startActivityForResult(intent, requestCode);
        }catch (Exception ex){
            TFDebugLog.e(TAG,"StartActivity exception: " + ex.toString());
        }
    }

    /**
     * The two payment request codes are consumed by their services and never reach the base class;
     * every other code goes to the base activity. Any exception is logged and swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
       try{

           if (GlobalRequestCode.TF_FORTUMO_PAYMENT_SERVICE_CODE == requestCode){
               TFFortumoPaymentService.GetInstance().OnPayActivityResult(requestCode, resultCode, data);
           }else if (GlobalRequestCode.TF_GOOGLE_PAYMENT_CODE == requestCode){
               IABGooglePlay.getInstance().onActivityResult(requestCode, resultCode, data);
               TFDebugLog.d("IABGooglePlay","onActivityResult handled by IABUtil.");
           }
           else
           {
               super.onActivityResult(requestCode, resultCode, data);
           }
       }catch (Exception ex){
           TFDebugLog.e(TAG,"onActivityResult exception: " + ex.toString());
       }
    }

    public Object GetMimopayInstance() {
        return _mimopayInstance;
    }

    public Object GetFortumoInstance() {
        return TFFortumoPaymentService.GetInstance();
    }

    public Object GetAppJniHelper(){
        return AppJniHelper.getInstance();
    }

    public Object GetAppDeviceInfoInstance()
    {
        return AppDeviceInfo.getInstance();
    }

    public Object GetGooglePlayHelper() { return GooglePlayHelper.GetInstance();}


    public Object GetANGcmService() {
        return ANCloudMessageService.GetInstance();
    }

    public Object GetAppMemoryInfo()
    {
        return AppMemoryInfo.getInstance();
    }

    /**
     * Returns true only when Google Play services report SUCCESS; any other status, or an
     * exception, gives false.
     */
    public boolean checkPlayServices() {
        try {

            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            TFDebugLog.d("checkPlayServices"," result " + result);
            if(result == ConnectionResult.SUCCESS)
                return true;
        }catch (Exception ex){
            TFDebugLog.e(TAG,"checkPlayServices exception: " + ex.toString());
        }
        return false;
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Lets the billing singleton release its resources when the activity is destroyed.
        if (IABGooglePlay.getInstance() != null)
            IABGooglePlay.getInstance().onDestroy();
    }

    public Object GetPermissionInstance(){
        return PermissionManager.GetInstance();
    }

    public Object GetAssetsManagerInstance(){ return AssetsManager.GetInstance();}

    /**
     * The helper returns true when it has consumed the result; only otherwise do the base class
     * and PermissionManager see it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if (!mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                PermissionManager.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }catch (Exception ex){
            TFDebugLog.e(TAG,"onRequestPermissionsResult exception: " + ex.toString());
        }
    }

    /**
     * Maps a group name to Android permission names for PermissionHelper. API 26 and above list
     * more permissions per group: SMS gives four names there but only SEND_SMS below. An unknown
     * group gives an empty array.
     */
    @Override
    public String[] getPermissions(String groupName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return groupName.equals("ALL")?
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE","android.permission.SEND_SMS",
                            "android.permission.RECEIVE_SMS","android.permission.READ_SMS","android.permission.RECEIVE_MMS"}
                    :
                    groupName.equals("SMS")?
                            new String[] {"android.permission.SEND_SMS","android.permission.RECEIVE_SMS",
                                    "android.permission.READ_SMS","android.permission.RECEIVE_MMS"}
                            :
                            groupName.equals("EXTERNAL_STORAGE")?
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE",
                                            "android.permission.READ_PHONE_STATE"} : new String[] {};
        }else{
            return groupName.equals("ALL")?
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.SEND_SMS"}
                    :
                    groupName.equals("SMS")?
                            new String[] {"android.permission.SEND_SMS"}
                            :
                            groupName.equals("EXTERNAL_STORAGE")?
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE",
                                            "android.permission.READ_PHONE_STATE"} : new String[] {};
        }

    }

    /**
     * The common and install-package codes continue startup through initView. The
     * single-permission code sends "0" to the Unity callback stored by JudgeHaspermission, if one
     * was given.
     */
    @Override
    public void requestPermissionsSuccess(int requestCode) {
        Log.e("UnityMainActivity", "requestPermissionsSuccess" + requestCode);

        switch (requestCode) {
            case PermissionHelper.REQUEST_COMMON_CODE:
            case PermissionHelper.REQUEST_INSTALL_PACKAGES_CODE:
                initView();
                break;
            case PermissionHelper.REQUEST_SINGLE_CODE:
                if (!mRequestControl.equals("") && !mRequestSuccessMethod.equals("")) {
                    UnityHandleCallEvent(mRequestControl, mRequestSuccessMethod, "0");
                }

                break;
        }
    }

    /**
     * Common requests show a toast for each denied permission and still continue startup. A failed
     * install-package request closes the activity. Single requests send "1" to Unity, and both SMS
     * codes show a toast. Codes not listed here are ignored.
     */
    @Override
    public void requestPermissionsFail(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("UnityMainActivity", "method requestPermissionsFail");
        switch (requestCode) {
            case PermissionHelper.REQUEST_COMMON_CODE:
                Log.e("request Fail", "REQUEST_COMMON_CODE");
                //检查权限失败后的操作
                for (int i = 0; i < permissions.length; i++) {
                    // permissions and grantResults are parallel arrays, so index i refers to the
                    // same permission in both.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, "Tolong mengakses " + permissions[i] + " izin di setting HP.", Toast.LENGTH_SHORT).show();
                    }
                }
                initView();
                break;
            case PermissionHelper.REQUEST_INSTALL_PACKAGES_CODE:
                Log.e("request Fail", "REQUEST_INSTALL_PACKAGES_CODE");
                MainActivity.this.finish();
                break;
            case PermissionHelper.REQUEST_SINGLE_CODE:
                Log.e("request Fail", "REQUEST_SINGLE_CODE");
                if (!mRequestControl.equals("") && !mRequestFailMethod.equals("")) {
                    UnityHandleCallEvent(mRequestControl, mRequestFailMethod, "1");
                }
                break;
            case PermissionHelper.REQUEST_CODA_SMS_CODE:
                Log.e("request Fail", "REQUEST_SMS:" + requestCode);
                Toast.makeText(this, "Please open your SMS permission", Toast.LENGTH_LONG).show();
                break;
            case PermissionHelper.REQUEST_MIMOPAY_SMS_CODE:
                Log.e("request Fail", "REQUEST_SMS:" + requestCode);
                Toast.makeText(this, "Please open your SMS permission", Toast.LENGTH_LONG).show();
                break;
        }
    }


    //判断指定权限, 并返回给C#指定权限是否有权限
    public void JudgeHaspermission( String control, String successmethod, String failmethod,  String reqPermission) {
        // The stored Unity callback receives "0" for granted and "1" for refused. Below API 23
        // success is reported at once. Only EXTERNAL_STORAGE and SMS are recognised, so any other
        // name on API 23 and above produces no callback at all.
        Log.e("UnityMainActivity", "JudgeHaspermission");

        // Kept in fields because the answer may arrive later through requestPermissionsSuccess or
        // requestPermissionsFail; a second call made before then overwrites the first caller's
        // callback.
        mRequestControl = control;
        mRequestSuccessMethod = successmethod;
        mRequestFailMethod = failmethod;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  //如果不能动态请求权限,就执行成功回调方法
            if (!mRequestControl.equals("") && !mRequestSuccessMethod.equals("")) {
                UnityHandleCallEvent(mRequestControl, mRequestSuccessMethod, "0");
            }

        } else {    //动态请求权限
            String permission = "";
            if (reqPermission.equals("EXTERNAL_STORAGE")) {
                permission = "EXTERNAL_STORAGE";
            } else if (reqPermission.equals("SMS")) {
                permission = "SMS";
            }

            Log.e("UnityMainActivity", "permission:" + permission);
            if (!permission.equals("")) {
                boolean hasPower = PermissionUtil.hasPermission(MainActivity.this, permission );
                if (hasPower) {  //有权限,执行回调方法
                    if (!mRequestControl.equals("") && !mRequestSuccessMethod.equals("")) {
                        UnityHandleCallEvent(mRequestControl, mRequestSuccessMethod, "0");
                    }
                } else {   //请求权限
                    Log.e("UnityMainActivity", "haven't the permission");
                    // This code routes the answer to the REQUEST_SINGLE_CODE cases of
                    // requestPermissionsSuccess and requestPermissionsFail.
                    mPermissionHelper.requestPermissions(permission, PermissionHelper.REQUEST_SINGLE_CODE);
                }
            }
        }
    }

    /**
     * Sends param to the named method on the named Unity GameObject; exceptions are logged, so
     * callers never see a failure.
     */
    private void UnityHandleCallEvent(String control, String method, String param) {
        Log.e("UnityHandleCallEvent", "control:" + control + " method:" + method + " param:" + param);
        try {
            UnityPlayer.UnitySendMessage(control, method, param);
        } catch (Exception e) {
            Log.e("UnityHandleCallEvent", "handle error");
            e.printStackTrace();
        }
    }
    //检测是否具有SMS支付权限，同时强制弹出SMS权限选择框
    public boolean checkPaymentSMSPermission()
    {
        // Tests only SEND_SMS, but when it is missing it requests the whole SMS group under
        // REQUEST_CODA_SMS_CODE. The return value is the state before that request, so a first
        // call returns false even if the user then grants the permission.
        boolean hasSMSPermission = PermissionUtil.hasPermission(getContext(),"android.permission.SEND_SMS");
        if (!hasSMSPermission)
        {
            mPermissionHelper.requestPermissions("SMS", PermissionHelper.REQUEST_CODA_SMS_CODE);
        }
        return hasSMSPermission;
    }
}
