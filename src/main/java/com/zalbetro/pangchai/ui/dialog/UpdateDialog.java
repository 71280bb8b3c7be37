/*
 * Offers an app update, then downloads and installs it inside one dialog that cannot be cancelled.
 * init registers the dialog as an observer of the DownloadManager singleton. The confirm button
 * swaps itself for the progress bar and starts a download of the URL set by setApkUrl to a fixed
 * apk path. Progress callbacks move the bar, and a success callback for that path installs the
 * apk, dismisses the dialog and calls the listener's onFinish. Dismissal unregisters the observer
 * through onDismiss.
 */
package com.zalbetro.pangchai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.bean.VersionResult;
import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.util.FileUtils;
import com.zalbetro.pangchai.util.SystemUtils;
import com.zalbetro.pangchai.util.manager.DownloadManager;

public class UpdateDialog extends Dialog implements View.OnClickListener, DownloadManager.DownloadObserver,
        DialogInterface.OnDismissListener {

    private TextView      mDownloadConfirm;
    private ProgressBar   mUpdateProgress;
    private TextView      mUpdateContent;

    private Context mContext;
    private String                apkUrl;

    private UpdateListener mListener;

    public UpdateDialog(@NonNull Context context) {
        super(context, R.style.Dialog_Common);
        init(context);
    }

    public UpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected UpdateDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        View dialog = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
        setContentView(dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The dialog is registered from construction until onDismiss, so callbacks for every
        // download reach it and are filtered in onDownloadStateChanged.
        DownloadManager.getInstance().registerObserver(this);
        initView();
        initListener();
    }

    private void initView() {
        mUpdateProgress = findViewById(R.id.update_progress);
        mUpdateProgress.setVisibility(View.GONE);
        mDownloadConfirm = findViewById(R.id.update_confirm);
        mUpdateContent = findViewById(R.id.tv_update_content_desc);
        mUpdateContent.setVisibility(View.VISIBLE);
    }

    private void initListener() {
        mDownloadConfirm.setOnClickListener(this);
        // The dialog acts as its own dismiss listener. A later setOnDismissListener call from
        // outside replaces it, and onDismiss would then no longer unregister the observer.
        setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_confirm) {
            mUpdateProgress.setVisibility(View.VISIBLE);
            mDownloadConfirm.setVisibility(View.GONE);
            DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
            // The id includes the installed version name taken from SystemUtils.
            info.downloadId = String.format("pangchai update %s", SystemUtils.getAppVersionName(mContext));
            info.currentState = DownloadManager.STATE_NONE;
            info.downloadUrl = apkUrl;
            // onDownloadStateChanged compares against this same file name, so the two must change
            // together.
            info.filePath = FileUtils.getFilePath("pangchai_app.apk");
            DownloadManager.getInstance().startDownload(info, mContext);
        }
    }

    @Override
    public void onDownloadStateChanged(DownloadManager.DownloadInfo info) {
        // download finished: install the apk, then close and let the listener go on;
        // each earlier state message of a quick download also reads STATE_SUCCESS, so only while
        // still showing, and only for this dialog's own download
        if (info.currentState == DownloadManager.STATE_SUCCESS && isShowing() && FileUtils.getFilePath("pangchai_app.apk").equals(info.filePath)) {
            DownloadManager.installApk(mContext, info.filePath);
            dismiss();
            // setUpdateListener has to be called before any download can succeed, because
            // mListener is called here directly.
            mListener.onFinish();
        }
    }

    @Override
    public void onDownloadProgressChanged(DownloadManager.DownloadInfo info) {
        Log.d(Constant.LOG_TAG, String.format("current = %s, size = %s", info.currentPosition, info.size));
        // The maximum is taken from getSize on every callback. For example, size 2000 and
        // currentPosition 500 show a quarter of the bar.
        mUpdateProgress.setMax(info.getSize());
        mUpdateProgress.setProgress(info.currentPosition);
    }

    public UpdateDialog setUpdateListener(UpdateListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * result.getData() must be non-null. Call this before the confirm tap, since onClick reads
     * apkUrl at click time and it is null until then. mUpdateContent already exists because init
     * ran in the constructor.
     */
    public UpdateDialog setApkUrl(VersionResult result) {
        this.apkUrl = result.getData().getFilePath();
        this.mUpdateContent.setText(result.getData().getAppDescription());
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DownloadManager.getInstance().unregisterObserver(this);
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public interface UpdateListener {
        void onFinish();
    }
}
