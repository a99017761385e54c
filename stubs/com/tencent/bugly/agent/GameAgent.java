/*
 * Stand-in for the crash-reporting service's game agent: it only logs.
 */
package com.tencent.bugly.agent;

import android.util.Log;

public class GameAgent {
    public static void initCrashReport(String appId, boolean isDebug) {
        Log.i("GameAgent", "initCrashReport " + appId + " debug " + isDebug);
    }
}
