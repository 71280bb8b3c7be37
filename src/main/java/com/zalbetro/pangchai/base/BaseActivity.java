/*
 * Base for screens: onCreate sets the layout from getLayoutId and then calls initView,
 * initListener and initData in that order, so views exist before listeners and data use them.
 */
package com.zalbetro.pangchai.base;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;
import com.zalbetro.pangchai.util.ToastUtils;

/**
 * 页面基类: 设置布局后依次调用 initView, initListener, initData
 */
public abstract class BaseActivity extends Activity {

    protected Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
        initListener();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initData();

    /**
     * 网络请求失败的回调
     */
    public void showErrorMessage(Integer code, String msg) {
        // HttpResponseHandler calls this by reflection with the parameter types (Integer, String)
        // when a request fails, so the signature must stay as it is; the code is ignored and only
        // msg is toasted.
        ToastUtils.custom(msg);
    }
}
