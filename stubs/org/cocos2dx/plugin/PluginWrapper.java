/*
 * Stand-in for the plug-in framework: a small working replacement. init keeps the context,
 * initPlugin creates a plug-in class through its (Context) constructor, runOnMainThread posts to
 * the main looper.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PluginWrapper {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    /** @return the plug-in, or null when the class cannot be created */
    public static Object initPlugin(String className) {
        try {
            return Class.forName(className).getConstructor(Context.class).newInstance(sContext);
        } catch (Exception e) {
            Log.e("PluginWrapper", "initPlugin " + className + " failed: " + e);
            return null;
        }
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
