/*
 * Each method reads one fact from the platform and returns it as text: settings, build fields,
 * storage, memory, package data or display metrics. No method keeps state of its own apart from
 * the session id.
 */
package com.zenravio.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device facts for the analytics reports and the account socket, each as a String.
 */
public class DeviceInfo {
    /**
     * A random UUID, made when the class is initialized and never reassigned.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    /**
     * The android_id setting stands for the IMEI and the MAC, as in platform.common.DeviceState.
     */
    public static String getImei(Activity activity) {
        return getAndroidId(activity);
    }

    public static String getMac(Activity activity) {
        return getAndroidId(activity);
    }

    public static String getAndroidId(Activity activity) {
        // The platform returns null when the setting is absent, and that null is passed on as is.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemVersion(Activity activity) {
        return Build.VERSION.RELEASE;
    }

    /**
     * One id for the life of the process.
     */
    public static String getApplicationSessionId() {
        return sessionId;
    }

    /**
     * Bytes of the data partition.
     */
    public static String getROMTotalSize(Activity activity) {
        // The total capacity of the partition, not its free space; the "" prefix turns the long
        // into text.
        return "" + Environment.getDataDirectory().getTotalSpace();
    }

    public static String getRAMTotalMemorySize(Activity activity) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is given in bytes.
        return "" + info.totalMem;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        // This returns the same Build.MODEL as getSystemModel.
        return Build.MODEL;
    }

    public static String getDeviceName(Activity activity) {
        // The maker's name, not a name the user set for the device.
        return Build.MANUFACTURER;
    }

    public static String getPhoneType(Activity activity) {
        // The brand field, not the telephony phone type.
        return Build.BRAND;
    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    public static String getPackageVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed package lookup gives "" instead of an exception.
            return "";
        }
    }

    public static String getPackageVersionCode(Activity activity) {
        try {
            return "" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Width and height in pixels joined by "*".
     */
    public static String getPhoneResolution(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The width follows the current orientation, so a portrait phone gives something like
        // 1080*1920.
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
