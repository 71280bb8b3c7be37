/*
 * Sends GET requests on a thread pool and hands the result back to the caller by method name. get
 * builds the query string, derives a callback name from the last path segment of the URL and
 * obtains a HttpResponseHandler from ReflectUtils for the target; request then runs on a pool
 * thread, reads the body and calls onSuccess or onFailure on that handler.
 */
package com.zalbetro.pangchai.http;

import com.zalbetro.pangchai.util.ReflectUtils;
import com.zalbetro.pangchai.util.manager.MyThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求: 在线程池中发送, 结果由 refresh + 接口名 的方法接收
 */
public class HttpProxy {

    public void get(Object target, String url, Map<String, String> params) {
        StringBuilder fullUrl = new StringBuilder(url);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each key and value is URL-encoded as UTF-8; the first parameter is joined with
                // '?' unless the URL already has one, the rest with '&', so UPDATA_URL with {a=b}
                // ends in "versionName=&a=b".
                fullUrl.append(fullUrl.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            String path = new URL(url).getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String methodName = "refresh" + name.substring(0, 1).toUpperCase() + name.substring(1);
            HttpResponseHandler handler = ReflectUtils.constructHttpResponse(target, String.class,
                    target.getClass().getName(), methodName, params.toString());
            MyThreadPoolManager.getInstance().execute(() -> request(fullUrl.toString(), handler));
        } catch (Exception e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    private void request(String url, HttpResponseHandler handler) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode opens the connection; any status other than 200 goes to onFailure
            // with the status code and reason, and no body is read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                handler.onFailure(code, conn.getResponseMessage());
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            }
            handler.onSuccess(body.toString("UTF-8"));
        } catch (IOException e) {
            // Network and stream failures are reported with code -1 and the exception's message.
            handler.onFailure(-1, e.getMessage());
        }
    }
}
