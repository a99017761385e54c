/*
 * Does its work on AsyncTask's background thread, so it must be started with execute rather than
 * by calling doInBackground on the main thread, where the network call would be refused. Every
 * failure is logged and dropped, and nothing is returned.
 */
package org.zenbevio.cpp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the install referrer server to server: one GET to the URL of the manifest meta-data
 * s2s_referrer_url, with the referrer and the package name as query parameters.
 */
public class s2sReferrerReceiver extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "s2sReferrerReceiver";
    private final Context mContext;
    private final Intent mIntent;

    public s2sReferrerReceiver(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String referrer = mIntent.getStringExtra("referrer");
        // A missing or empty referrer ends the task before any lookup or request.
        if (TextUtils.isEmpty(referrer)) {
            Log.i(TAG, "no referrer");
            return null;
        }
        try {
            String packageName = mContext.getPackageName();
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Missing meta-data or a missing key leads to a NullPointerException here or on the
            // next line, which the catch logs.
            String url = info.metaData.getString("s2s_referrer_url");
            // A base with no question mark gets ?referrer=…, and one that already has a query gets
            // &referrer=…; both values are URL-encoded in UTF-8.
            url += (url.contains("?") ? "&" : "?") + "referrer=" + URLEncoder.encode(referrer, "UTF-8")
                    + "&package=" + URLEncoder.encode(packageName, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // getResponseCode is what sends the request; the body is never read.
            Log.i(TAG, "referrer sent: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "referrer not sent: " + e);
        }
        return null;
    }
}
