/*
 * Hosts the shop site in a PangchaiWebView and overlays a progress bar and one of two error
 * layouts while pages load. It inherits the upload panel from BaseWebViewActivity, so initView and
 * onClick call their super versions first to keep that panel working. An anonymous WebViewCallback
 * keeps one isError flag per load. The flag is reset when a page starts, set by any error, and
 * read when the page finishes to decide whether the error layouts may be hidden. The back key
 * never navigates back; two presses within two seconds end the process.
 */
package com.zalbetro.pangchai.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.ui.weight.PangchaiWebView;
import com.zalbetro.pangchai.util.ToastUtils;

public class MainActivity extends BaseWebViewActivity {

    private PangchaiWebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * layout_404 is shown for HTTP 404 responses, and layout_http for every other error.
     */
    private View mLayout404, mLayoutHttp;


    /**
     * Time of the last back press that showed the exit toast; it is 0 until the first press.
     */
    private long exitTime = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {


    }

    @Override
    protected void initListener() {
        findViewById(R.id.skip_to_main).setOnClickListener(this);
        findViewById(R.id.tv_refresh).setOnClickListener(this);
    }

    @Override
    protected void initView() {
        // Must run first so the upload panel exists before the page can ask for it.
        super.initView();
        Log.d(Constant.LOG_TAG, "sdk 下载");

        mLayout404 = findViewById(R.id.layout_404);
        mLayoutHttp  = findViewById(R.id.layout_http);

        mProgressBar = findViewById(R.id.progress_bar);

        mWebView = findViewById(R.id.main_webView);
        mWebView.loadUrl("https://m.shop.example/");
        mWebView.setmCallback(new PangchaiWebView.WebViewCallback() {

            // Stays true from the first error until the next page start, so onPageFinished does
            // not hide an error layout that was just shown.
            private boolean isError;

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                isError =true;
                // Example: status 404 shows layout_404 and hides layout_http; status 500 does the
                // reverse.
                mLayout404.setVisibility(errorResponse.getStatusCode() == 404?View.VISIBLE:View.GONE);
                mLayoutHttp.setVisibility(errorResponse.getStatusCode() == 404?View.GONE:View.VISIBLE);

                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                isError =true;
                mLayoutHttp.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(!isError){
                    mLayoutHttp.setVisibility(View.GONE);
                    mLayout404.setVisibility(View.GONE);
                }
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isError=false;
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

        // XWebViewClient passes mWebView to its base constructor, so it is created only after
        // mWebView has been found above.
        mWebView.setWebViewClient(new XWebViewClient());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands teardown of the web view to its own onDestory after the activity's base teardown.
        mWebView.onDestory();
    }

    @Override
    public void onClick(View v) {
        // Calling super first keeps the inherited panel buttons handled.
        super.onClick(v);
        switch(v.getId()){
            case R.id.skip_to_main:
                mWebView.loadUrl("https://m.shop.example/");
                break;
            case R.id.tv_refresh:
                mWebView.reload();
                break;
        }


    }

    /**
     * 处理返回键
     * 按下返回键时不返回上一页，而是走连续按两次退出程序的逻辑；
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up events of the back key are consumed, so the default back handling never
        // finishes the activity.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            // Only the first down event counts, so holding the key does not act as a second press.
            if(event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0){
                exitApp();
            }
            return true;
        }
        //不处理，调用父类方法
        return super.dispatchKeyEvent(event);
    }

    /**
     * 点击两次返回键退出程序
     */
    private void exitApp() {
        //判断是否在2秒之内连续点击返回键，是的话就退出，否则不退出
        if (System.currentTimeMillis() - exitTime > 2000) {
            // Example: a press at 10000 ms with exitTime 0 differs by more than 2000, so it shows
            // the toast and stores 10000. A press at 11500 then differs by 1500 and kills the
            // process, while one at 12500 starts over.
            ToastUtils.custom("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            // Killing the process ends the app at once, without running the activity's onDestroy.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Routes link handling through the base PangchaiWebViewClient; the other overrides only
     * forward to it.
     */
    private class XWebViewClient extends  PangchaiWebView.PangchaiWebViewClient{

        XWebViewClient() {
            super(MainActivity.this, mWebView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView never follows a link on its own. http and https
            // links go to the base client, which loads the current site's pages here and hands other
            // sites to the browser; every other scheme is dropped.
            view.stopLoading();
            /// 只在当前WebView中加载本站的http/https链接, 其他链接不处理
            if (  url.startsWith("http:")||url.startsWith("https:"))
            {
                return super.shouldOverrideUrlLoading(view, url);

            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            //加载资源时调用
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //开始加载
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
