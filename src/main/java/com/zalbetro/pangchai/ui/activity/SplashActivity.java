/*
 * Runs the start-up sequence before the main screen. If the privacy policy has not been accepted,
 * it first waits for PrivacyPolicyActivity; otherwise it asks for storage permission, and a grant
 * sends a version request. refreshCheckVersion decides from the response whether to show
 * UpdateDialog. The paths that go on end in skipToMain, which posts this activity as a Runnable
 * three seconds later; run opens MainActivity, clears the first-start flag and finishes. Refusing
 * the policy finishes the splash without starting anything.
 */
package com.zalbetro.pangchai.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.base.BaseActivity;
import com.zalbetro.pangchai.bean.VersionResult;
import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.ui.dialog.UpdateDialog;
import com.zalbetro.pangchai.util.IntentUtils;
import com.zalbetro.pangchai.util.ProxyUtils;
import com.zalbetro.pangchai.util.SessionUtils;
import com.zalbetro.pangchai.util.SystemUtils;

import java.util.HashMap;

/**
 * 闪屏页
 */
public class SplashActivity extends BaseActivity implements Runnable, UpdateDialog.UpdateListener {

    /**
     * Ties the permission request in initData to its answer in onRequestPermissionsResult.
     */
    private static final int  REQUEST_CODE_STORAGE = 161;
    /**
     * Holds the delayed start of MainActivity until onDestroy removes it.
     */
    private final Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.splash_layout;
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        // Also reached from onActivityResult after agreement; by then the flag is stored as true,
        // so the second pass goes on to the permission request.
        if(!SessionUtils.getInstance().getPrivacyPolicy()){
            IntentUtils.startAtyForResult(this, PrivacyPolicyActivity.class,200);
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        }

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initView() {

    }

    /**
     * 版本检测成功
     */
    public void refreshCheckVersion( String response) {
        Log.d(Constant.LOG_TAG, String.format("checkVersion result = %s", response));
        VersionResult versionResult = mGson.fromJson(response, VersionResult.class);
        // Any non-zero update_flag shows the dialog, and start-up continues only when the dialog
        // calls onFinish.
        if(versionResult.getData().getUpdate_flag() !=0){
            new UpdateDialog(this).setApkUrl(versionResult)
                    .setUpdateListener(this)
                    .show();
        }else{
            skipToMain();
        }

    }

    @Override
    public void showErrorMessage(Integer code, String msg) {
        super.showErrorMessage(code,msg);

            // An error still leads on to the main screen after the usual delay.
            skipToMain();

    }

    @Override
    public void run() {
        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
        startActivity(intent);
        // The flag is cleared only once the main screen has actually been started.
        SessionUtils.getInstance().setFirstStartApp(false);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==REQUEST_CODE_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The request URL is UPDATA_URL followed by the app's version name, sent with no
                // extra parameters.
                ProxyUtils.getHttpProxy().get(this, String.format("%s%s",Constant.UPDATA_URL, SystemUtils.getAppVersionName(this)), new HashMap<String,String>());
            } else {

                // A denied permission skips the version check but still goes on to the main
                // screen.
                skipToMain();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the code initData uses for the policy screen; 201 and 202 are the results that
        // screen sets.
        if(requestCode==200&&resultCode==201){
            initData();
        }else if(requestCode==200&&resultCode==202){
            finish();
        }
    }

    /**
     * 跳过
     */
    private void skipToMain() {
        // The 3000 ms delay keeps the splash visible for three seconds before run starts the main
        // screen.
        handler.postDelayed(this, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // leaving the splash drops the pending start of the main screen
        handler.removeCallbacks(this);
    }

    @Override
    public void onFinish() {
        skipToMain();
    }
}
