/*
 * Shows one web page under a title bar, driven by the launching intent: the "title" extra fills
 * the bar and the "xieyiUrl" extra is loaded into the WebView. PrivacyPolicyActivity opens it with
 * those keys for the agreement and policy pages, and the back button just finishes it.
 */
package com.zalbetro.pangchai.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.base.BaseActivity;
import com.zalbetro.pangchai.util.StatusBarCompat;
import com.zalbetro.pangchai.util.manager.UiUtils;

/**
 * 协议页面
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener{

    private WebView webView;
    private TextView title;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_webview;
    }

    @Override
    protected void initView() {
        title = findViewById(R.id.title);
        webView = findViewById(R.id.webview);

        RelativeLayout info_parl = findViewById(R.id.top_bg);
        LinearLayout.LayoutParams parl = (LinearLayout.LayoutParams) info_parl.getLayoutParams();
        // The bar height is 48 dp plus the status bar: where 48 dp gives 144 px and the bar is 72
        // px, it is 216 px. The cast requires top_bg to sit in a LinearLayout.
        parl.height = UiUtils.dip2px(48) + StatusBarCompat.getStatusBarHeight(this);
        info_parl.setLayoutParams(parl);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.to_back).setOnClickListener(this);
    }



    @Override
    protected void initData() {
        // Both extras are read as given, so the keys must match those the caller puts in the
        // intent.
        String titleValue = getIntent().getStringExtra("title");
        title.setText(titleValue);
        String url = getIntent().getStringExtra("xieyiUrl");
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.to_back:
                finish();
                break;
            default:
                break;
        }
    }
}
