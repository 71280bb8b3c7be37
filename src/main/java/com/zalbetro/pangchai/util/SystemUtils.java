/*
 * System helpers: the app's version name, whether WeChat is installed, copying text to the
 * clipboard and the current network type.
 */
package com.zalbetro.pangchai.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty name instead of an exception.
            return "";
        }
    }

    public static boolean isWeixinAvilible(Context context) {
        // context is cast to Activity, so passing any other Context throws ClassCastException.
        return FileUtils.isSpecialApplInstalled((Activity) context, "com.tencent.mm");
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 网络状态: -1 无网络, 0 移动数据, 1 WiFi
     */
    public static int getNetWorkStates(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both give -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Every connected type other than mobile, not only WiFi but also for example Ethernet, is
        // reported as 1.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 0 : 1;
    }
}
