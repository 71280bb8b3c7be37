/*
 * Shows a dialog holding a progress bar that callers move through setProgress. Every constructor
 * ends in init, which inflates the layout, turns off closing by back press and by touching
 * outside, and looks up the bar. The dialog therefore stays up until code calls dismiss.
 */
package com.zalbetro.pangchai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.constant.Constant;

public class DownloadDialog extends Dialog implements View.OnClickListener {

    /**
     * Found by id in initView, which runs in every constructor, so it is set before any
     * setProgress call.
     */
    private ProgressBar   mUpdateProgress;

    private Context mContext;
    private String                apkUrl;

    private UpdateListener mListener;

    public DownloadDialog(@NonNull Context context) {
        super(context, R.style.Dialog_Common);
        init(context);
    }

    public DownloadDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected DownloadDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        View dialog = LayoutInflater.from(context).inflate(R.layout.download_dialog, null);
        setContentView(dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        initListener();
    }

    private void initView() {
        mUpdateProgress = findViewById(R.id.update_progress);
    }

    private void initListener() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Resets the maximum to size on every call before setting the value, so each call stands
     * alone: setProgress(200, 50) fills a quarter of the bar. ProgressBar itself keeps current
     * within its range.
     */
    public void setProgress(int size, int current) {
        Log.d(Constant.LOG_TAG, String.format("current = %s, size = %s", current, size));
        mUpdateProgress.setMax(size);
        mUpdateProgress.setProgress(current);
    }

    /**
     * Both setters store their value and return this, so they can be chained after the
     * constructor.
     */
    public DownloadDialog setUpdateListener(UpdateListener listener) {
        this.mListener = listener;
        return this;
    }

    public DownloadDialog setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public interface UpdateListener {
        void onFinish();
    }
}
