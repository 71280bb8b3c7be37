/*
 * Tracks file downloads by download id, runs each one as a DownloadTask on the shared thread pool,
 * and reports state and progress to registered observers on the main thread. The public
 * startDownload checks the network code first. Code 1 starts the download at once, code 0 shows a
 * continue-or-give-up dialog, and code -1 shows a toast. The private startDownload records the
 * info, marks it waiting, and submits a task unless one for the same id is already stored. The
 * task streams bytes into filePath and posts messages to the manager's main-looper handler, which
 * passes them on to the observers. The task removes itself from mSavedDownloadTask when it ends.
 * Helpers format sizes and speeds, install a finished APK and bind a download service.
 */
package com.zalbetro.pangchai.util.manager;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.util.SystemUtils;
import com.zalbetro.pangchai.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  文件下载管理器
 */

public class DownloadManager implements View.OnClickListener {
    //下载状态
    public static final int STATE_NONE = 0; // 未下载
    public static final int STATE_WAITING = 1;  // 等待下载
    public static final int STATE_DOWNLOADING = 2;  // 下载中
    public static final int STATE_PAUSE = 3;    // 下载暂停
    public static final int STATE_SUCCESS = 4;  // 下载成功
    public static final int STATE_ERROR = 5;    // 下载失败
    public static final int STATE_INSTALLED = 6;    // 刚下载的安装

    /**
     * Created lazily; getInstance is synchronized, so only one manager is ever built.
     */
    private static DownloadManager instance;

    private DownloadObserver mObserver;

    /**
     * Null until initService has been called and the binding has connected; it is cleared again on
     * disconnect.
     */
    private DownloadService service;

    /**
     * 已下载的download
     */
    public HashMap<String, DownloadInfo> mSavedDownloadInfo = new HashMap<String, DownloadInfo>();
    /**
     * 已下载的任务
     */
    public ConcurrentHashMap<String, DownloadTask> mSavedDownloadTask = new ConcurrentHashMap<String, DownloadTask>();

    /**
     * The observer list is created before the handler, because the handler's callbacks read it.
     * Because the handler uses the main looper, observer callbacks run on the UI thread whichever
     * pool thread posts the message.
     */
    private DownloadManager() {

        ////////////////////////////////// 观察者集合 ///////////////////////////////////////////////
        observers = new ArrayList<DownloadObserver>();

        ////////////////////////////////// 创建Handler ///////////////////////////////////////////////
        // 使用UI主线程的Looper对象创建Handler
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages without an info object are dropped, so observers never receive null.
                if (msg == null || msg.obj == null) {
                    return;
                }
                // Progress messages go through notifyDownloadProgressChange, and state messages go
                // to each observer inline. Both follow registration order.
                if (msg.what == DOWNLOAD_PRESS_HANDLE) {
                    notifyDownloadProgressChange((DownloadInfo) msg.obj);
                } else if (msg.what == DOWNLOAD_STATE_HANDLE) {
                    for (int i = 0; i < observers.size(); i++) {
                        // 触发下载状态监听
                        observers.get(i).onDownloadStateChanged((DownloadInfo) msg.obj);
                    }

                }
            }
        };
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Holds each observer at most once, since registerObserver skips nulls and duplicates.
     * Iteration over it happens inside the main-thread handler.
     */
    private ArrayList<DownloadObserver> observers;

    public void registerObserver(DownloadObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    /**
     * Removing null or an observer that is not registered does nothing.
     */
    public void unregisterObserver(DownloadObserver observer) {
        if (observer != null && observers.contains(observer)) {
            this.observers.remove(observer);
        }
    }

    /**
     * DownloadTask instances receive this handler so that pool threads can post state and progress
     * messages to the main thread.
     */
    public Handler handler = null;

    /**
     * Posts a message instead of calling observers, so it can be called from any thread. Observers
     * read the info object's fields when the message is handled, not as a snapshot from the time
     * of posting.
     */
    public void notifyDownloadStateChange(DownloadInfo downloadInfo) {
        // 处理状态改变时间
        Message msg = Message.obtain();
        msg.what = DOWNLOAD_STATE_HANDLE;
        msg.obj = downloadInfo;
        handler.sendMessage(msg);
    }

    /**
     * 下载进度改变事件
     *
     * @param downloadInfo 内容信息
     */
    public void notifyDownloadProgressChange(DownloadInfo downloadInfo) {
        // Runs on the caller's thread when called directly; the handler calls it on the main
        // thread for progress messages.
        for (int i = 0; i < observers.size(); i++) {
            // 触发事件
            observers.get(i).onDownloadProgressChanged(downloadInfo);
        }
    }

    public interface DownloadObserver {

        /**
         * 下载状态发生改变
         */
        void onDownloadStateChanged(DownloadInfo downloadInfo);

        /**
         * 下载进度发生改变
         */
        void onDownloadProgressChanged(DownloadInfo downloadInfo);
    }

    /**
     * 开始下载
     *
     * @param downloadInfo
     */
    public void startDownload(DownloadInfo downloadInfo, Context context) {
        // Any code other than 1, 0 or -1 does nothing. On code 0 the download starts only if the
        // user presses continue in the dialog.
        int net = SystemUtils.getNetWorkStates(context);
        switch (net) {
            case 1:
                startDownload(downloadInfo);
                break;
            case 0:
                showNetWifiTips(context, downloadInfo);
                break;
            case -1:
                ToastUtils.custom("请检查您的网络连接");
                break;
        }
    }

    /**
     * These codes tell state messages apart from progress messages in the handler; the task's
     * static notifier uses the same codes.
     */
    private static final int DOWNLOAD_STATE_HANDLE = 0X00a2;
    private static final int DOWNLOAD_PRESS_HANDLE = 0X00a1;

    // 开始下载
    private void startDownload(DownloadInfo downloadInfo) {
        // 获取当前任务最新的下载进度
        if (!mSavedDownloadInfo.containsKey(downloadInfo.downloadId)) {
            // An existing entry for the id is kept, so a second info object with the same id is
            // not stored. That second object is still the one marked waiting and handed to the new
            // task.
            mSavedDownloadInfo.put(downloadInfo.downloadId, downloadInfo);
        }
        // The state is set to waiting and observers are notified even when a task for this id is
        // already running and no new task gets submitted.
        downloadInfo.currentState = STATE_WAITING;
        notifyDownloadStateChange(downloadInfo);
        // 交给线程池执行下载任务
        DownloadTask task = new DownloadTask(downloadInfo, handler);
        // Allows at most one task per id. The entry is removed at the end of run, after which the
        // id can be started again. If execute throws because the pool rejects the task, the put is
        // skipped and nothing is recorded.
        if (!mSavedDownloadTask.containsKey(downloadInfo.downloadId)) {
            MyThreadPoolManager.getInstance().execute(task);
            mSavedDownloadTask.put(downloadInfo.downloadId, task);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 下载文件任务
     */
    public static class DownloadTask implements Runnable {

        /**
         * Shared with other threads. If another thread sets currentState to anything other than
         * downloading, run stops after the current buffer.
         */
        public DownloadInfo mDownloadInfo;
        private Handler handler;

        public DownloadTask(DownloadInfo info, Handler handler) {
            this.mDownloadInfo = info;
            this.handler = handler;
        }

        /**
         * Same as the manager's notifier, except that it sends nothing when the handler is null.
         */
        private void notifyDownloadStateChange() {
            // 处理状态改变时间
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_STATE_HANDLE;
                msg.obj = mDownloadInfo;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void run() {

            FileOutputStream fos = null;
            InputStream inputStream = null;
            File file = null;
            // 修改下载状态
            mDownloadInfo.currentState = STATE_DOWNLOADING;
            notifyDownloadStateChange();
            try {
                // A download resumes only when the file exists, its length equals currentPosition
                // and that position is non-zero; "?range=" plus the position is then appended to
                // the URL. Any mismatch deletes the file and restarts from byte 0, for example a
                // 5000-byte file with a recorded position of 4096.
                file = new File(mDownloadInfo.filePath);
                // 判断文件是否存在
                if (file.exists() && file.length() == mDownloadInfo.currentPosition && mDownloadInfo.currentPosition != 0) {
                    // 文件已经存在
                    inputStream = DownLoadHelper.download(mDownloadInfo.downloadUrl + "?range=" + mDownloadInfo.currentPosition, mDownloadInfo);

                } else {
                    // 文件不存在
                    // 支持断点续传,需要删除坏文件
                    file.delete();
                    // Resets the counter so that it matches the emptied file.
                    mDownloadInfo.currentPosition = 0;
                    inputStream = DownLoadHelper.download(mDownloadInfo.downloadUrl, mDownloadInfo);
                }

                // 文件写入
                if (inputStream == null) {
                    // 修改下载状态
                    mDownloadInfo.currentState = STATE_ERROR;
                    // A null stream is treated as an error, and any partial file is removed.
                    notifyDownloadStateChange();
                    file.delete();

                } else {
                    // 文件流写入
                    fos = new FileOutputStream(file, true);
                    // The stream was opened in append mode, so resumed bytes are kept; data is
                    // copied in 1 KB chunks.
                    byte[] buffer = new byte[1024];
                    int len;
                    // Starting at 0 makes the first chunk always send a progress message.
                    long downloadTime = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        // 获取最新的状态
                        // 不是下载状态,就退出下载
                        if (mDownloadInfo.currentState != DownloadManager.STATE_DOWNLOADING) {
                            // Leaves the bytes already written in place; the outcome is decided
                            // after the loop by the state.
                            break;
                        }
                        // 写文件
                        fos.write(buffer, 0, len);
                        fos.flush();
                        // 累加,通知主线程刷新
                        mDownloadInfo.currentPosition += len;
                        // 距上次通知不足1200ms且未下载完成时不刷新
                        if (System.currentTimeMillis() - downloadTime < 1200 &&
                                mDownloadInfo.currentPosition != Integer.parseInt(mDownloadInfo.size)) continue;
                        // After each progress message, the following chunks skip notifying until
                        // 1200 ms have passed. The exception is the chunk that makes
                        // currentPosition equal size, so the final total is always reported. For
                        // example, chunks at 0, 300 and 1300 ms send messages at 0 and 1300. The
                        // size field must parse as an int here.
                        downloadTime = System.currentTimeMillis();

                        // Builds text such as "1.5MB/3.0MB" on the pool thread
                        // (getTextPress(1572864, "3145728")) and stores it on the shared info
                        // before posting.
                        mDownloadInfo.downloadPress = DownloadManager.getInstance().getTextPress(mDownloadInfo.currentPosition,mDownloadInfo.size);
                        if (handler != null) {
                            // 处理状态改变时间
                            Message msg = Message.obtain();
                            msg.what = DOWNLOAD_PRESS_HANDLE;
                            msg.obj = mDownloadInfo;
                            handler.sendMessage(msg);
                        }
                    }
                    // Reached both at the end of the stream and after a break caused by a state
                    // change.
                    Log.e("YIXIN_APP", "download finished");
                    // Success is judged by file length rather than currentPosition, so bytes
                    // written before a resume still count.
                    if (file.length() == Long.parseLong(mDownloadInfo.size)) {
                        // 下载成功
                        mDownloadInfo.currentState = STATE_SUCCESS;
                        notifyDownloadStateChange();
                    } else {
                        // A paused download keeps its partial file for a later resume, and
                        // STATE_NONE counts as a cancel and deletes the file. Any other state,
                        // including a stream that ended short while still downloading, becomes an
                        // error and deletes the file.
                        if (mDownloadInfo.currentState == STATE_PAUSE) {
                            notifyDownloadStateChange();
                        } else if (mDownloadInfo.currentState == STATE_NONE) {
                            notifyDownloadStateChange();
                            // 下载取消
                            file.delete();
                        } else {
                            // 下载失败
                            mDownloadInfo.currentState = STATE_ERROR;
                            notifyDownloadStateChange();
                            file.delete();
                        }
                    }
                }
            } catch (SocketException e) {
                // Socket errors and other IO errors mark the download paused and keep the file, so
                // a later start can resume from its length.
                Log.e("YIXIN_APP", "download socketException");
                e.printStackTrace();
                mDownloadInfo.currentState = STATE_PAUSE;
                notifyDownloadStateChange();
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass; Java rejects it if placed after. A bad file path is treated as an
                // error and the file is deleted.
                Log.e("YIXIN_APP", "download FileNotFoundException");
                e.printStackTrace();
                mDownloadInfo.currentState = STATE_ERROR;
                notifyDownloadStateChange();
                file.delete();
            } catch (IOException e) {
                Log.e("YIXIN_APP", "download IOException");
                e.printStackTrace();
                mDownloadInfo.currentState = STATE_PAUSE;
                notifyDownloadStateChange();
            } finally {
                // Both streams are closed on every path; errors while closing are only printed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after every outcome the catches above handle, which lets startDownload submit a
            // fresh task for this id.
            DownloadManager.getInstance().mSavedDownloadTask.remove(mDownloadInfo.downloadId);
        }
    }

    /**
     * A mutable record shared by the caller, the task thread and the observers; its fields have no
     * synchronization.
     */
    public static class DownloadInfo {
        public Map<String, String> headers;  // 自定义header,用于有时需要设置header的下载
        public String method = "GET";             // 标示http header中的请求方法
        public String ext = "";         // 自定义扩展信息, 用于传递一些字符串参数
        /**
         * Total byte count as a decimal string; it is compared with the file length and parsed
         * during the copy loop.
         */
        public String size;
        public String downloadId; // 下载标示
        public String filePath;  // 本地路径
        /**
         * An int, so positions are limited to Integer.MAX_VALUE bytes.
         */
        public int currentPosition; // 已下载的字节数
        /**
         * Holds one of the STATE_ constants; the task reads it on every chunk to decide whether to
         * continue.
         */
        public int currentState;
        public String downloadUrl;
        public String downloadPress;

        /**
         * A value of -1 means size has not been parsed successfully yet.
         */
        private int size_int = -1;

        /**
         * Parses size once and caches the result. On a parse failure it prints the exception,
         * returns -1 and tries again on the next call. A cached value does not follow later
         * changes to size.
         */
        public int getSize() {
            if (this.size_int < 0) {
                try {
                    this.size_int = Integer.parseInt(this.size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return this.size_int;
        }

    }

    /**
     * 移动网络下提示是否继续下载
     *
     * @param context
     * @param downloadInfo
     */
    public void showNetWifiTips(Context context, DownloadInfo downloadInfo) {
        // Back presses and outside touches cannot dismiss the dialog, so the user must choose.
        // Continue dismisses it and calls the private startDownload, which skips the network
        // check.
        final Dialog netWifiTipsDialog = new Dialog(context, R.style.Dialog_Common);
        View v = View.inflate(netWifiTipsDialog.getContext(), R.layout.dialog_net_wifi_tips, null);
        TextView continueDownload = v.findViewById(R.id.continue_download);
        netWifiTipsDialog.setContentView(v);
        netWifiTipsDialog.setCanceledOnTouchOutside(false);
        netWifiTipsDialog.setCancelable(false);

        continueDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netWifiTipsDialog.dismiss();
                DownloadManager.this.startDownload(downloadInfo);
            }
        });
        v.findViewById(R.id.give_up_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netWifiTipsDialog.dismiss();
            }
        });
        if (!netWifiTipsDialog.isShowing()) {
            netWifiTipsDialog.show();
        }
    }

    /**
     * 6.0 \ 7.0 安装app
     *
     * @param context
     * @param filePname
     */
    public static void installApk(Context context, String filePname) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePname);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(UiUtils.getContext(), "com.zalbetro.pangchai.fileprovider", new File(filePname));
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(filePname)), "application/vnd.android.package-archive");
            // NEW_TASK lets startActivity launch from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Log.d(Constant.LOG_TAG, String.format("安装路径：%s", filePname));
        context.startActivity(intent);
    }


    /**
     * 获取网速
     *
     * @return //Byte/S 转换 KB/S/MB/S
     */
    public String getNetSpeed(int downloadSpeed) {
        // The unit switches at 1 MiB and uses two decimals, for example 1536 gives "1.50KB/s" and
        // 2097152 gives "2.00MB/s".
        DecimalFormat df = new DecimalFormat("0.00");
        String netSpeed = "";
        if (downloadSpeed >= 1024 * 1024) {
            netSpeed = df.format(((float) downloadSpeed / 1048576)) + "MB/s";
        } else {
            netSpeed = df.format(((float) downloadSpeed / 1024)) + "KB/s";
        }
        return netSpeed;
    }

    /**
     * 获取下载进度
     *
     * @param downloadSize
     * @return 已下载大小/总大小
     */
    public String getTextPress(int downloadSize, String contentLength) {
        // Each part picks its own unit and uses one decimal, for example getTextPress(512000,
        // "2097152") gives "500.0KB/2.0MB". contentLength must parse as an int.
        DecimalFormat df = new DecimalFormat("0.0");
        String downloadSpeed = "";
        if (downloadSize >= 1024 * 1024) {
            downloadSpeed = df.format(((float) downloadSize / 1048576)) + "MB/";
        } else {
            downloadSpeed = df.format(((float) downloadSize / 1024)) + "KB/";
        }
        String sizeSpeed = "";
        if (Integer.parseInt(contentLength) >= 1024 * 1024) {
            sizeSpeed = df.format(((float) Integer.parseInt(contentLength) / 1048576)) + "MB";
        } else {
            sizeSpeed = df.format(((float) Integer.parseInt(contentLength) / 1024)) + "KB";
        }
        return downloadSpeed + sizeSpeed;
    }

    /**
     * 下载服务连接
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("YIXIN_APP", "binded service");
            // The cast requires the binder to come from DownloadService.
            service = ((DownloadService.MyBinder) binder).getService();
            service.notify(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public void initService(Context context) {
        // BIND_AUTO_CREATE creates the service if needed. The service field is set later in
        // onServiceConnected, not when this call returns.
        context.bindService(new Intent(context, DownloadService.class), conn, Context.BIND_AUTO_CREATE);
        Log.d("YIXIN_APP", "bind service");
    }
}
