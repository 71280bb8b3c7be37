/*
 * Shows short toasts from any thread by posting them to a Handler on the main looper, using the
 * context from UiUtils.
 */
package com.zalbetro.pangchai.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalbetro.pangchai.util.manager.UiUtils;

public class ToastUtils {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 在主线程显示短提示
     */
    public static void custom(String msg) {
        handler.post(() -> Toast.makeText(UiUtils.getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
