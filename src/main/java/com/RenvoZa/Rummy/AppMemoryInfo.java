/*
 * Builds a one-line memory report of total RAM, available RAM and this process's PSS, joined by
 * '-'. The total comes from /proc/meminfo and is cached after its first attempt, success or
 * failure. The other two parts are recomputed from ActivityManager on every call through
 * MainActivity's context.
 */
package com.RenvoZa.Rummy;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class AppMemoryInfo {

    private String totalMemory = "";
    private static AppMemoryInfo _instance = null;
    private ActivityManager mActivityManager = null;

    private AppMemoryInfo(){}

    public static AppMemoryInfo getInstance() {
        if(_instance == null) {
            _instance = new AppMemoryInfo();
        }

        return _instance;
    }

    public String getMemoryInfo() {
        String message;
        message = getTotalMemory();
        // A part that fails contributes its failure text in its place, so the result always has
        // three fields.
        message += "-" + getAvailMemory();
        message += "-" + getCurrentProcessMemory();

        return message;
    }

    @SuppressLint("NewApi")
    private String getCurrentProcessMemory() {
        String message = "获取失败";

        mActivityManager = (ActivityManager) MainActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        String pkgName = MainActivity.getContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();
        // Matches only a process named exactly as the package, so processes with suffixed names
        // are not counted; if none match, the failure text remains.
        for(ActivityManager.RunningAppProcessInfo appInfo : appList){
            if(appInfo.processName.equals(pkgName)){
                int[] pidArray=new int[]{appInfo.pid}; //Get memory info of the pids .
                Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(pidArray);
                // memoryInfo[0].getTotalPss():Return total PSS memory usage (in KB)
                Float temp = (float)memoryInfo[0].getTotalPss() / 1024;  //如果要精确到小数点后两位，则使用如下计算方法
                message = String.format("%.2f", temp) + "MB";
                break;
            }else{
                message = "获取失败";
            }
        }

        return message;
    }

    private String getTotalMemory() {
        if(totalMemory != "") {
            return totalMemory;
        }

        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);

            String firstLine = reader.readLine();

            // The first line has the form "MemTotal: <n> kB", so splitting on whitespace puts the
            // kB count in parts[1].
            String[] parts = firstLine.split("\\s+");
            reader.close();
            // Dividing kB by 1024*1024 gives GB, so 3670016 / 1048576 = 3.50, formatted as
            // "3.50GB".
            Float temp = (float)Integer.valueOf(parts[1]) / (1024 * 1024);  //转成GB单位
            totalMemory = String.format("%.2f", temp) + "GB";
        } catch (IOException e) {
            totalMemory = "获取失败";
        }

        return totalMemory;
    }

    private String getAvailMemory() {
        ActivityManager am = (ActivityManager)(MainActivity.getContext()).getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // formatFileSize chooses the unit and rounding from the byte count and the context's
        // locale.
        String spaceInfo = Formatter.formatFileSize(MainActivity.getContext(), mi.availMem);

        return spaceInfo;
    }
}
