/*
 * Downloads a URL with a GET request and streams the response body into a file, returning that
 * File on success and null on failure. Progress and errors go to the log under the app's tag.
 */
package com.zalbetro.pangchai.util;

import android.util.Log;

import com.zalbetro.pangchai.constant.Constant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnectionUtil {

    public static File downloadFile(String url, String filePath) {
        File file = null;
        OutputStream outputStream = null;
        try {
            URL fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            // The content length is -1 when the server sends none; it is only logged, and the copy
            // loop reads until end of stream regardless.
            int length = conn.getContentLength();
            Log.d(Constant.LOG_TAG, String.format("file length = %s", length));
            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
            file = new File(filePath);
            Log.d(Constant.LOG_TAG, String.format("下载路径 path = %s", file.getAbsolutePath()));
            // Opening the stream creates the file, or truncates an existing one, before any bytes
            // arrive.
            outputStream = new FileOutputStream(file);
            byte[] b = new byte[1024 ];
            int len;
            // Each pass reads at most 1024 bytes and writes exactly the count read.
            while((len = inputStream.read( b ))!=-1){
                outputStream.write(b, 0, len);
            }
            Log.d(Constant.LOG_TAG, "下载完成");
            inputStream.close();
            outputStream.close();
        } catch (MalformedURLException e) {
            Log.d(Constant.LOG_TAG, "MalformedURLException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(Constant.LOG_TAG, "IOException");
            e.printStackTrace();
            // a failed download answers null, and one cut short leaves no partial file
            if (outputStream != null) {
                file.delete();
            }
            file = null;
        } finally {
            // any other failure is swallowed as well
            return file;
        }
    }

    public static void main(String args[]) {
    }
}
