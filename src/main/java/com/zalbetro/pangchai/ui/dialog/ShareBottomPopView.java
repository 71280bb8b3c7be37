/*
 * Wraps a Dialog that slides a share panel in at the bottom or top of the screen and handles its
 * buttons. The constructor builds the dialog with the bottom-view theme and a default slide
 * animation. setTopIfNecessary and setAnimation only record values, which showBottomView applies
 * to the window before wiring the clicks and showing it. The two share buttons pass shareUrl to
 * ShareWechat when SystemUtils.isWeixinAvilible reports true, and otherwise show a toast. Apart
 * from this, getBitmapByUrl fetches an image into the bitmap field on a background thread.
 */
package com.zalbetro.pangchai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.util.ShareWechat;
import com.zalbetro.pangchai.util.SystemUtils;
import com.zalbetro.pangchai.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareBottomPopView implements View.OnClickListener {

    private int theme;

    private View convertView;

    /**
     * Starts false and only setTopIfNecessary changes it, so once set the panel shows at the top
     * on every later show.
     */
    private boolean isTop = false;

    /**
     * Zero means showBottomView leaves the window animation alone. The constructor sets
     * BottomToTopAnim, so it is only zero if a caller passes 0.
     */
    private int animationStyle;

    private Context context;

    private Dialog dialog;

    private String shareUrl;

    public ShareBottomPopView(Context context, String shareUrl) {
        this.context = context;
        theme = R.style.BottomViewStyle;
        convertView = View.inflate(context, R.layout.share_dialog_bootom, null);
        setAnimation(R.style.BottomToTopAnim);
        dialog = new Dialog(this.context, theme);
        dialog.setContentView(convertView);
        this.shareUrl = shareUrl;
    }


    /**
     * flag decides whether a touch outside closes the dialog. Width, gravity and animation are
     * written to the window on each call, so changes made between shows take effect on the next
     * one.
     */
    public void showBottomView(boolean flag) {
        dialog.setCanceledOnTouchOutside(flag);
        Window window = dialog.getWindow();
        Display d = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p=window.getAttributes();
        p.width = d.getWidth();//宽度为屏幕的宽度
        if (isTop) {
            p.gravity = Gravity.TOP;//顶部
        } else {
            p.gravity = Gravity.BOTTOM;//底部
        }
        if (animationStyle != 0) {
            window.setWindowAnimations(animationStyle);
        }
        window.setAttributes(p);
        // Runs on every show; setOnClickListener replaces the earlier listener, so repeated shows
        // do not stack handlers.
        initListener();
        dialog.show();
    }

    private void initListener() {
        convertView.findViewById(R.id.wechat_circle).setOnClickListener(this);
        convertView.findViewById(R.id.wchat_friend).setOnClickListener(this);
        convertView.findViewById(R.id.close_share_layout).setOnClickListener(this);
    }

    public void setTopIfNecessary() {
        isTop = true;
    }

    public void setAnimation(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public View getView() {
        return convertView;
    }

    public void dismissBottomView() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShow() {
        return dialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_share_layout:
                dismissBottomView();
                break;
            case R.id.wchat_friend:
                if (SystemUtils.isWeixinAvilible(context)) {
                    // The two share cases differ only in the first argument, 0 here and 1 for the
                    // wechat_circle button.
                    ShareWechat.getInstance(context).shareUrl(0, shareUrl, context);
                } else {
                    ToastUtils.custom("您尚未安装微信");
                }
                break;
            case R.id.wechat_circle:
                if (SystemUtils.isWeixinAvilible(context)) {
                    ShareWechat.getInstance(context).shareUrl(1, shareUrl, context);
                } else {
                    ToastUtils.custom("您尚未安装微信");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Written by the worker thread in getBitmapByUrl. It holds the 100x100 copy once a download
     * decodes.
     */
    Bitmap bitmap;

    public void getBitmapByUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL imgUrl = null;
                try {
                    imgUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) imgUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode. Throwing sends that
                    // case down the same catch as a network failure, so createScaledBitmap never
                    // gets null.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap == null) {
                        throw new IOException("not an image: " + url);
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                    // At 4 bytes per pixel the scaled bitmap is 100*100*4 = 40000 bytes, which the
                    // integer division logs as 39 KB.
                    Log.i("wechat", "压缩后图片的大小" + bitmap.getByteCount() / 1024 + "KB宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
