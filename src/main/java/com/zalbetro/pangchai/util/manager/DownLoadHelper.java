/*
 * Opens an HTTP connection with the method and headers from a DownloadInfo and returns the body
 * stream, or null after disconnecting when the status is not 200.
 */
package com.zalbetro.pangchai.util.manager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 发起下载请求
 */
public class DownLoadHelper {

    /**
     * @return 响应内容, 响应码不是200时为null
     */
    public static InputStream download(String url, DownloadManager.DownloadInfo info) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(info.method);
        if (info.headers != null) {
            for (Map.Entry<String, String> header : info.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request, so the method and headers must be set before this
        // line.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        // getContentLength is -1 when the server gives no length, so size can be "-1"; the caller
        // owns the returned stream and must close it.
        info.size = String.valueOf(conn.getContentLength());
        return conn.getInputStream();
    }
}
