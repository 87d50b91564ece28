/*
 * Takes a snapshot of host app and device facts once, at construction. The package name and
 * version come from the package manager, the SDK levels from ApplicationInfo, and the low-RAM flag
 * from ActivityManager.
 */
package com.amazonaws.ivs.broadcast;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

class HostInfoHelper {
    public String packageName;
    public String versionName;
    public int versionCode;
    /**
     * The value -1 stands for "not read"; it is overwritten unconditionally in the constructor.
     */
    public int minSdkVersion = -1;
    public int targetSdkVersion;
    /**
     * Stays -1 below Android 12 (S), where ApplicationInfo has no compileSdkVersion.
     */
    public int compileSdkVersion = -1;
    public boolean isLowMemoryDevice;

    public HostInfoHelper(Context context) {
        packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, versionCode keeps its default of 0 and versionName
            // becomes "?".
            versionName = "?";
        }

        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        targetSdkVersion = applicationInfo.targetSdkVersion;

        minSdkVersion = applicationInfo.minSdkVersion;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compileSdkVersion = applicationInfo.compileSdkVersion;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        isLowMemoryDevice = activityManager.isLowRamDevice();
    }
}
