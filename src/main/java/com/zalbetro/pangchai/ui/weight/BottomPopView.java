/*
 * Full-width panel at the bottom of the screen built on a Dialog: the constructor inflates the
 * layout and sets it as the dialog content, getView lets callers find the buttons in it, and
 * showBottomView sizes, places and animates the window before showing it.
 */
package com.zalbetro.pangchai.ui.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalbetro.pangchai.R;

/**
 * 从底部弹出的全宽面板
 */
public class BottomPopView {

    private final View convertView;
    private final Dialog dialog;

    public BottomPopView(Context context, int layoutId) {
        convertView = View.inflate(context, layoutId, null);
        dialog = new Dialog(context, R.style.BottomViewStyle);
        dialog.setContentView(convertView);
    }

    public View getView() {
        return convertView;
    }

    public void showBottomView(boolean cancelOnTouchOutside) {
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        Window window = dialog.getWindow();
        // The window size is set after setContentView and before show, so the panel fills the
        // screen width and its height follows the content every time it opens.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomToTopAnim);
        dialog.show();
    }

    public void dismissBottomView() {
        dialog.dismiss();
    }
}
