/*
 * Looks up the system dimension "status_bar_height" by name; getIdentifier returns 0 when it is
 * absent, and that case gives a height of 0.
 */
package com.zalbetro.pangchai.util;

import android.content.Context;

public class StatusBarCompat {

    /**
     * 状态栏高度(px), 没有时为0
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
