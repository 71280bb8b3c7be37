/*
 * Bound service that shows the download notification: a client binds, gets the service object from
 * MyBinder and calls notify with an id. Calling again with the same id replaces that notification
 * instead of adding one.
 */
package com.zalbetro.pangchai.util.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.zalbetro.pangchai.R;

/**
 * 下载服务, 显示下载通知
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "download";

    private final MyBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void notify(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel; creating a channel that already
            // exists does nothing, so this can run on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在下载");
        manager.notify(id, builder.build());
    }
}
