/*
 * Keeps the application context in a static field when the process starts, so code without its own
 * Context can reach one.
 */
package com.zalbetro.pangchai;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口, 保存全局Context
 */
public class PangchaiApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this onCreate has run.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
