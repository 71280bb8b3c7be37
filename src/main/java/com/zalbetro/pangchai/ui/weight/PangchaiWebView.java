/*
 * Wraps a WebView that shows the app's web pages and links them to native features. Construction
 * applies fixed settings and installs a navigation client, a chrome client and a JavaScript bridge
 * that pages see as "android". It also registers the view as a download observer, and onDestory is
 * the only place that unregisters it. Page script can store or clear the session token, start
 * downloads, write files and open other apps through the bridge. Finished downloads and saved
 * files are reported back by calling the page's downloadSuccess function with the path. Load and
 * error events for the current URL go to a WebViewCallback set by the host.
 */
package com.zalbetro.pangchai.ui.weight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.ui.activity.BaseWebViewActivity;
import com.zalbetro.pangchai.ui.dialog.DownloadDialog;
import com.zalbetro.pangchai.ui.dialog.ShareBottomPopView;
import com.zalbetro.pangchai.util.FileUtils;
import com.zalbetro.pangchai.util.HttpConnectionUtil;
import com.zalbetro.pangchai.util.SessionUtils;
import com.zalbetro.pangchai.util.SystemUtils;
import com.zalbetro.pangchai.util.ToastUtils;
import com.zalbetro.pangchai.util.manager.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class PangchaiWebView extends WebView implements DownloadManager.DownloadObserver {
    /**
     * Context given at construction. It is cast to Activity for runOnUiThread and the package
     * check, so it must be an Activity.
     */
    private Context mContext;
    /**
     * Progress dialog, created on the first progress update and cleared on success, so each later
     * download opens a new one.
     */
    private DownloadDialog dialog;

    public PangchaiWebView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PangchaiWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PangchaiWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PangchaiWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here. mContext is set before initWebView because the clients and the
     * bridge are built with it.
     */
    private void init(Context context) {
        mContext = context;
        initWebView();
        DownloadManager.getInstance().registerObserver(this);
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        WebSettings settings = this.getSettings();
        // Replaces the default user agent, so servers and page script see this fixed string
        // instead.
        settings.setUserAgentString("android/app/pangchai");
        settings.setJavaScriptEnabled(true);  // 设置能够解析Javascript
        settings.setNeedInitialFocus(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(true); //支持缩放
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        // Each load goes to the network and ignores the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page script calls these as window.android.name(...). Only methods marked
        // @JavascriptInterface can be reached.
        addJavascriptInterface(new PangchaiWebOperation(mContext,this),"android");
        setWebChromeClient(new PangchaiWebChromeClient(mContext,this));
        setWebViewClient(new PangchaiWebViewClient(mContext,this));
    }

    @Override
    public void onDownloadStateChanged(DownloadManager.DownloadInfo downloadInfo) {
        // Only the success state is handled. Other states are ignored here.
        if (downloadInfo.currentState == DownloadManager.STATE_SUCCESS) {
            ((Activity) mContext).runOnUiThread(() -> {
                // The WebView has to be called on its UI thread, hence runOnUiThread. The file
                // path is placed inside single quotes as the script argument.
                this.evaluateJavascript("javascript:downloadSuccess('" + downloadInfo.filePath + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(Constant.LOG_TAG, String.format("onReceiveValue = %s", value));
                    }
                });
            });
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    public void onDownloadProgressChanged(DownloadManager.DownloadInfo downloadInfo) {
        // The first update shows the dialog, and each update after that passes the total size and
        // the current position.
        if (dialog == null) {
            dialog = new DownloadDialog(mContext);
            dialog.show();
        }
        dialog.setProgress(downloadInfo.getSize(), downloadInfo.currentPosition);
    }

    /**
     * Holds the context used to launch outside apps and the owning view whose callback receives
     * page events.
     */
    public static class PangchaiWebViewClient extends WebViewClient {
        private Context activity;
        private PangchaiWebView webView;

        public PangchaiWebViewClient(Context context,PangchaiWebView webView) {
            this.activity = context;
            this.webView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(Constant.LOG_TAG,String.format("shouldOverrideUrlLoading url = %s",url));
            // only the current site's pages load here, beside the bridge; other links go to the app
            // that handles them
            if (!url.startsWith("http:") && !url.startsWith("https:")
                    || !Objects.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to take the link it is only logged. True is still returned, so
                    // the WebView loads nothing.
                    e.printStackTrace();
                }
                return true;
            }
            // Same-host http(s) links are loaded here explicitly. Returning true stops the WebView
            // from also loading them itself.
            view.loadUrl(url);
            return true;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
            super.onReceivedError(view, request, errorResponse);
            Log.d(Constant.LOG_TAG,String.format("onReceivedError code = %s， url = %s",errorResponse.getDescription(),request.getUrl().toString()));
            // Only an error for the exact URL the view is showing reaches the callback. Failed
            // images, scripts and other subresources are only logged.
            if (request.getUrl().toString().equals(webView.getUrl())) {
                webView.getmCallback().onReceivedError(view, request, errorResponse);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d(Constant.LOG_TAG,String.format("onReceivedHttpError code = %s， url = %s",errorResponse.getStatusCode(),request.getUrl().toString()));
            if (request.getUrl().toString().equals(webView.getUrl())) {
                webView.getmCallback().onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(Constant.LOG_TAG,String.format("onPageStarted url = %s", url));
            // Start and finish events are forwarded only when the URL string equals the view's
            // current URL.
            if (url.equals(webView.getUrl())) {
                webView.getmCallback().onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(Constant.LOG_TAG,String.format("onPageFinished url = %s", url));
            if (url.equals(webView.getUrl())) {
                webView.getmCallback().onPageFinished(view, url);
            }
        }
    }

    private static class PangchaiWebOperation {
        private Context activity;
        private PangchaiWebView webView;

        public PangchaiWebOperation(Context context,PangchaiWebView webView) {
            this.activity = context;
            this.webView = webView;
        }

        /**
         * Builds the path for fileName, then builds the same path for only its last name part and
         * takes that path's canonical parent as the base folder. The canonical form of the full
         * path must start with base plus a separator. For example, a name such as "../x" that
         * climbs out of the folder ends outside that prefix, and an IOException is thrown. Null
         * paths are rejected too.
         */
        private static String resolveFilePath(String fileName) throws IOException {
            String filePath = FileUtils.getFilePath(fileName);
            File base = new File(FileUtils.getFilePath(new File(fileName).getName())).getCanonicalFile().getParentFile();
            if (filePath == null || base == null
                    || !new File(filePath).getCanonicalFile().getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("file name outside of file folder: " + fileName);
            }
            return filePath;
        }

        @JavascriptInterface
        public void getDataFormVue(String token) {
            Log.d(Constant.LOG_TAG,"保存token");
            // The token is kept in the shared session singleton. logOut overwrites it with an
            // empty string.
            SessionUtils.getInstance().setToken(token);
        }

        @JavascriptInterface
        public String getVersionName() {
            // Returned to page script directly as the call's result.
            return SystemUtils.getAppVersionName(webView.mContext);
        }

        @JavascriptInterface
        public void logOut() {
            Log.d(Constant.LOG_TAG,"退出登录 token抹除");
            SessionUtils.getInstance().setToken("");
        }

        @JavascriptInterface
        public void shareWx(String wxPage) {
            new ShareBottomPopView(webView.mContext, wxPage).showBottomView(true);
        }

        @JavascriptInterface
        public void pangchaiDownload(String url) {
            Log.d(Constant.LOG_TAG,String.format("pangchaiDownload url = %s",url));
            DownloadManager.DownloadInfo downloadInfo = new DownloadManager.DownloadInfo();
            // The id embeds the URL, so two calls with the same URL produce the same id. The
            // target path comes from the file name in the URL. Progress and success then arrive
            // through the observer methods above.
            downloadInfo.downloadId = String.format("pangchai webView download %s",url);
            downloadInfo.currentState = DownloadManager.STATE_NONE;
            downloadInfo.downloadUrl = url;
            downloadInfo.filePath = FileUtils.getFilePath(FileUtils.getFileNameFromUrl(url));
            DownloadManager.getInstance().startDownload(downloadInfo,webView.mContext);
        }

        @JavascriptInterface
        public void skipToQQ(String qq) {
            // The chat URL is opened only if the app's package is installed. Otherwise a toast
            // tells the user it is missing.
            if (FileUtils.isSpecialApplInstalled((Activity) webView.mContext,"com.tencent.mobileqq")) {
                String url = String.format("mqqwpa://im/chat?chat_type=wpa&uin=%s&version=1&src_type=web&web_src=oicqzone.com",qq);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                webView.mContext.startActivity(intent);
            } else {
                ToastUtils.custom("您未安装QQ");
            }
        }

        @JavascriptInterface
        public void copyText(String text) {
            SystemUtils.copyToClipboard(webView.mContext,text);
        }

        @JavascriptInterface
        public void saveFile(String base64,String fileName) {
            try {
                String filePath = resolveFilePath(fileName);
                FileUtils.decoderBase64File(base64,filePath);
                ToastUtils.custom("存储成功");
                ((Activity)webView.mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("javascript:downloadSuccess('"+filePath+"')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Log.d(Constant.LOG_TAG,String.format("onReceiveValue = %s",value));
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void addTextToLua(String baseUrl,String baseFileName,String content,String newFileName) {
            Log.d(Constant.LOG_TAG,String.format("addTextToLua baseUrl = %s, baseFileName = %s, content = %s, newFileName = %s",baseUrl,baseFileName,content,newFileName));
            // Runs on its own thread because it downloads over the network. The content is
            // appended only when downloadFile returns a non-null result.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String basePath;
                    try {
                        basePath = resolveFilePath(baseFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (HttpConnectionUtil.downloadFile(baseUrl,basePath) != null) {
                        FileUtils.addTextToLua(content,basePath);
                    }
                }
            }.start();
        }

        @JavascriptInterface
        public void pangchaiDownload(String url,String fileName) {
            Log.d(Constant.LOG_TAG,String.format("pangchaiDownload baseUrl = %s, baseFileName = %s",url,fileName));
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String  basePath;
                    try {
                        basePath = resolveFilePath(fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    HttpConnectionUtil.downloadFile(url,basePath);
                }
            }.start();
        }
    }

    /**
     * The openFileChooser variants only log. File picking goes through onShowFileChooser.
     */
    private static class PangchaiWebChromeClient extends WebChromeClient {
        private Context activity;
        private PangchaiWebView webView;

        public PangchaiWebChromeClient(Context context,PangchaiWebView webView) {
            this.activity = context;
            this.webView = webView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.d(Constant.LOG_TAG,"openFileChooser");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.d(Constant.LOG_TAG,"openFileChooser()");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.d(Constant.LOG_TAG,"openFileChooser()1");
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only the first accept type decides the picker. "image/png" opens choosePic, while
            // "application/pdf" opens chooseFile with that type. With no accept types neither
            // runs, yet true is still returned, telling the WebView the app owns the callback.
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes.length > 0) {
                String accepType = acceptTypes[0];
                if (accepType.startsWith("image/")) {
                    ((BaseWebViewActivity)activity).choosePic(filePathCallback);
                } else {
                    ((BaseWebViewActivity)activity).chooseFile(filePathCallback,accepType);
                }

            }
            return true;
        }
    }

    /**
     * Implemented by the host to receive start, finish and error events for the page the view is
     * showing.
     */
    public interface WebViewCallback {

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

        void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);
    }

    /**
     * The navigation client calls this without a null check, so it must be set before the first
     * page loads.
     */
    private WebViewCallback mCallback;

    public WebViewCallback getmCallback() {
        return mCallback;
    }

    public void setmCallback(WebViewCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Stops DownloadManager from reporting to this view. Call it when the host is destroyed.
     */
    public void onDestory() {
        DownloadManager.getInstance().unregisterObserver(this);
    }
}
