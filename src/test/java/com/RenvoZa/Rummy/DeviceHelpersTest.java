/*
 * Robolectric tests of the game's device helpers, each run against a MainActivity built in setUp.
 * They set device state through Robolectric shadows of telephony, Wi-Fi, connectivity, the package
 * manager and the activity manager, then compare the strings or codes the helpers return. The
 * static fields AppJniHelper._instance and AppDeviceInfo.sID are cleared by reflection before the
 * cases that depend on them.
 */
package com.RenvoZa.Rummy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import org.cocos2dx.plugin.IAPMimoPay;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // AppJniHelper keeps the first activity of the process; each test starts as a new process would.
        Field instance = AppJniHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, and the assertSame checks
        // that this run registered it with AppJniHelper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, AppJniHelper.getActivity());
    }

    @Test
    public void deviceIdentity() {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:DD:EE:FF");
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(tm).setDeviceId("356938035643809");
        String device = "model:" + Build.MODEL + "&version_release:" + Build.VERSION.RELEASE;
        // Expected layout: model and release, then the MAC with its colons removed
        // (AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF), then the device id.
        assertEquals(device + "&mac:AABBCCDDEEFF&imei:356938035643809", AppJniHelper.getIMEI());

        // With per-slot ids set, imei1 and imei2 come before mac, and the trailing imei is still
        // the id from setDeviceId(String).
        shadowOf(tm).setDeviceId(0, "356938035643809");
        shadowOf(tm).setDeviceId(1, "356938035643817");
        assertEquals(device + "&imei1:356938035643809&imei2:356938035643817&mac:AABBCCDDEEFF&imei:356938035643809",
                AppJniHelper.getIMEI());

        shadowOf(tm).setDeviceId("000000000000000");
        assertEquals("", AppJniHelper.getIMEI());
        assertEquals(Build.MODEL, AppJniHelper.GetDeviceModuleName());
        // GetDeviceModuleName returns Build.MODEL, and getAppVersion returns 1 in this test setup.
        assertEquals(1, AppJniHelper.getAppVersion());
    }

    /**
     * Clears the static id held by AppDeviceInfo, so the next getDeviceInfo call starts with no id
     * in memory.
     */
    private static void resetDeviceId() throws Exception {
        Field sID = AppDeviceInfo.class.getDeclaredField("sID");
        sID.setAccessible(true);
        sID.set(null, null);
    }

    @Test
    public void deviceInfoKeepsOneIdInAllThreeCopies() throws Exception {
        // The SIM serial can't be read without READ_PHONE_STATE, nor at all on a current Android version.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Storage is mounted, so the two absence checks below show that the id stays off external
        // storage while it is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File privateDir = activity.getDir(".com.RenvoZa.Rummy", Context.MODE_PRIVATE);
        File[] copies = {new File(activity.getFilesDir(), ".urummy_account_install.dat"),
                new File(privateDir, ".urummy_account_install.dat"), new File(privateDir, ".urummyaccount.dat")};
        // All three copies and the held id are removed, so the first call must produce a new id.
        for (File copy : copies) copy.delete();
        resetDeviceId();
        String info = AppDeviceInfo.getDeviceInfo("");
        // &uuid: is six characters long, so a length above 6 means a non-empty id, and
        // substring(6) is the id itself, which each copy must hold.
        assertTrue(info.startsWith("&uuid:") && info.length() > 6);
        for (File copy : copies) assertEquals(info.substring(6), Files.readString(copy.toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".urummy_account_install.dat").exists());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(".com.RenvoZa.Rummy"), ".urummyaccount.dat").exists());
        // A second call gives the same string.
        assertEquals(info, AppDeviceInfo.getDeviceInfo(""));

        // With only the middle copy left, holding kept-id, the id is read from it and written back
        // to the two missing copies.
        copies[0].delete();
        Files.writeString(copies[1].toPath(), "kept-id");
        copies[2].delete();
        resetDeviceId();
        assertEquals("&uuid:kept-id", AppDeviceInfo.getDeviceInfo(""));
        for (File copy : copies) assertEquals("kept-id", Files.readString(copy.toPath()));
    }

    /**
     * A negative type means no active network; otherwise the type's own slot holds the active info
     * and the other slot holds null.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo active = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(active);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? active : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? active : null);
    }

    /**
     * Joins five answers with spaces: network type, reachable, connected type, Wi-Fi and mobile.
     */
    private String networkState() {
        AppJniHelper helper = (AppJniHelper) activity.GetAppJniHelper();
        return AppJniHelper.getNetworkType() + " " + AppJniHelper.isNetworkReachable() + " "
                + AppJniHelper.getConnectedType(activity) + " " + AppJniHelper.isWifiConnected(activity) + " "
                + helper.isMobileConnected(activity);
    }

    @Test
    public void networkStateForWifiMobileAndNone() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi gives network type 100 and connected type 1; mobile gives 0 and 0; no network
        // gives -1, unreachable and -1. The connected types match ConnectivityManager.TYPE_WIFI
        // (1) and TYPE_MOBILE (0).
        assertEquals("100 true 1 true false", networkState());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals("0 true 0 false true", networkState());
        setNetwork(-1);
        assertEquals("-1 false -1 false false", networkState());
    }

    @Test
    public void clipboardGivesBackCopiedText() {
        AppJniHelper.copyStrToClip("room 42");
        // Runs any task that copyStrToClip posted to the main looper before the clip is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("room 42", AppJniHelper.getStrFromClip());
    }

    /**
     * Registers a store activity for ACTION_VIEW of exactly this URI, so only that URL resolves.
     */
    private void resolves(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    private Uri nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void googlePlayLinkFallsBackToWebLink() {
        GooglePlayHelper helper = (GooglePlayHelper) activity.GetGooglePlayHelper();
        resolves("market://details?id=com.RenvoZa.Rummy");
        // An empty market link falls back to the app's own details URI, which resolves, and the
        // call returns 0.
        assertEquals(0, helper.OpenGooglePlay("", null));
        assertEquals(Uri.parse("market://details?id=com.RenvoZa.Rummy"), nextStarted());
        resolves("https://example.com/rummy");
        // The market link has no handler, so the web link is used and the result is 1.
        assertEquals(1, helper.OpenGooglePlay("market://details?id=other", "https://example.com/rummy"));
        assertEquals(Uri.parse("https://example.com/rummy"), nextStarted());
        // Neither link resolves, so the result is -1 and no activity starts.
        assertEquals(-1, helper.OpenGooglePlay("market://details?id=other", "https://example.com/other"));
        assertNull(nextStarted());
    }

    @Test
    public void openUrlStartsTheBrowserOrElseAnyViewer() {
        // Makes startActivity throw for intents that no activity matches, so openURL must resolve
        // its intent.
        shadowOf(app).checkActivities(true);
        resolves("https://example.com/news");
        AppJniHelper.openURL("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With only the exact-URI handler registered, openURL sends a plain view intent with no
        // component.
        assertNull(intent.getComponent());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());

        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter viewsLinks = new IntentFilter(Intent.ACTION_VIEW);
        viewsLinks.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewsLinks);
        AppJniHelper.openURL("https://example.com/news");
        intent = shadowOf(activity).getNextStartedActivity();
        // Once an activity declares an https ACTION_VIEW filter, openURL names that activity in
        // its intent.
        assertEquals("com.android.browser.BrowserActivity", intent.getComponent().getClassName());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    private void installFacebook(int versionCode) {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(facebook);
    }

    @Test
    public void facebookLinkDependsOnTheInstalledApp() {
        AppJniHelper helper = AppJniHelper.getInstance();
        // Without the package the web page opens; with version 3002849 the page id is used; at
        // 3002850 the web URL goes through the facewebmodal form, so the change of form lies
        // between these two versions.
        assertFalse(AppJniHelper.IsFacebookAppInstalled());
        helper.OpenFaceBookApp("https://facebook.com/rummy", "77");
        assertEquals(Uri.parse("https://facebook.com/rummy"), nextStarted());

        installFacebook(3002849);
        assertTrue(AppJniHelper.IsFacebookAppInstalled());
        helper.OpenFaceBookApp("https://facebook.com/rummy", "77");
        assertEquals(Uri.parse("fb://page/77"), nextStarted());

        installFacebook(3002850);
        helper.OpenFaceBookApp("https://facebook.com/rummy", "77");
        assertEquals(Uri.parse("fb://facewebmodal/f?href=https://facebook.com/rummy"), nextStarted());
    }

    /** Robolectric has no per-process memory figures: this gives each process 87360 KB. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 87360;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryInfoGivesTotalAvailableAndProcess() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1_288_490_188L;
        ((ShadowActivityManager) Shadow.extract(activity.getSystemService(ActivityManager.class))).setMemoryInfo(memory);
        String info = ((AppMemoryInfo) activity.GetAppMemoryInfo()).getMemoryInfo();
        String available = Formatter.formatFileSize(activity, memory.availMem);
        // Expected form is total-available-process: the total in GB with two decimals, the
        // available memory as Formatter prints it, and the shadow's process figure.
        assertTrue(info, info.matches("\\d+\\.\\d\\dGB-" + Pattern.quote(available) + "-85\\.31MB"));
    }

    @Test
    public void assetsLoadAsBytesOrStream() throws Exception {
        AssetsManager assets = (AssetsManager) activity.GetAssetsManagerInstance();
        byte[] expected = "card table data\n".getBytes(StandardCharsets.UTF_8);
        // table.txt is a test asset whose whole content is this line, and both loaders must give
        // the same bytes.
        assertArrayEquals(expected, assets.LoadFileFromSa("table.txt"));
        try (InputStream in = (InputStream) assets.LoadObjectFromSa("table.txt")) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        // A missing asset gives null rather than an exception.
        assertNull(assets.LoadObjectFromSa("missing.txt"));
    }

    @Test
    public void mimopayPluginIsCreatedOnce() {
        // InitMimopay creates the plugin on its first call and returns the same object afterwards,
        // as GetMimopayInstance does.
        Object mimopay = activity.InitMimopay();
        assertTrue(mimopay instanceof IAPMimoPay);
        assertSame(mimopay, activity.InitMimopay());
        assertSame(mimopay, activity.GetMimopayInstance());
    }

    @Test
    public void playServicesAreMissingOnThisDevice() {
        // Under Robolectric checkPlayServices reports false, yet the device info helper is still
        // created.
        assertFalse(activity.checkPlayServices());
        assertNotNull(activity.GetAppDeviceInfoInstance());
    }
}
