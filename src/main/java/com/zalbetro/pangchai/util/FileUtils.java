/*
 * Builds paths inside an app folder on external storage, reads a download's file name from its
 * response headers or URL, writes base64 data or appended text to files, and checks for an
 * installed package. getFilePath calls createDir first and returns null when the folder cannot be
 * made or the name leads outside it. The methods share no state, and most I/O failures are printed
 * and swallowed rather than thrown.
 */
package com.zalbetro.pangchai.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文件工具类
 */
public class FileUtils {
    /**
     * 获取文件路径
     *
     * @param fileName 文件名称
     */
    public static String getFilePath(String fileName) {
        String rootPath = Environment.getExternalStorageDirectory() + "/zalbetro_app/";
        boolean hasDir = createDir(rootPath);

        if (hasDir) {
            String filePath = rootPath + fileName;
            try {
                // Comparing canonical paths rejects names that climb out of the folder: "../x.apk"
                // resolves to the parent of zalbetro_app, fails startsWith and yields null. The
                // trailing separator keeps a sibling such as zalbetro_app2 from matching.
                String basePath = new File(rootPath).getCanonicalPath() + File.separator;
                if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return filePath;
        } else {
            return null;
        }
    }

    /**
     * 创建文件夹
     *
     * @param dir 文件夹路径
     */
    public static boolean createDir(String dir) {
        File file = new File(dir);
        // An existing directory counts as success. If a regular file holds that name, mkdirs
        // cannot create the folder and false is returned.
        if (file.exists() && !file.isFile()) {
            return true;
        }
        return file.mkdirs();
    }

    /**
     * 从下载连接中解析出文件名
     */
    public static String getFileNameFromUrl(String url) {
        String filename = "";
        try {
            URL mUrl = new URL(url);
            URLConnection conn = mUrl.openConnection();
            if (conn == null) {
                return null;
            }
            // Reading the header fields makes the connection send its request, so this is network
            // I/O and must run off the main thread.
            Map<String, List<String>> hf = conn.getHeaderFields();
            if (hf == null) {
                return null;
            }

            Set<String> keSet = hf.keySet();
            if (keSet == null) {
                return null;
            }

            Iterator<String> it = keSet.iterator();
            boolean isStop = false;
            while (it.hasNext()) {
                String key = it.next();
                List<String> strLists = hf.get(key);
                // every value of the header is scanned; the last "filename" match wins
                for (String s : strLists) {
                    try {
                        // Header text arrives as ISO-8859-1 characters; turning it back into bytes
                        // and decoding as GBK recovers names sent in that encoding.
                        s = new String(s.getBytes("ISO-8859-1"), "GBK");
                        int begin = s.indexOf("filename");
                        if (begin >= 0) {
                            // Example: for attachment; filename="a.zip"; size=3 the text after
                            // filename is ="a.zip"; size=3 and the part after = is "a.zip";
                            // size=3. Splitting at the semicolon and dropping quotes gives a.zip.
                            s = s.substring(begin + "filename".length());
                            s = s.substring(s.indexOf("=") + 1);
                            // the value ends at the next parameter and may be quoted
                            filename = s.split(";")[0].trim().replace("\"", "");
                            isStop = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (isStop) {
                    break;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (filename == null || "".equals(filename)) {
            filename = url.substring(url.lastIndexOf("/") + 1);
        }

        return filename;
    }

    /**
     * 通过base64生成文件
     */
    public static void decoderBase64File(String base64Code, String targetPath) throws Exception {
        // The whole payload is decoded into memory first; the 1024-byte loop only copies it,
        // creating or overwriting targetPath.
        byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        FileOutputStream fos = new FileOutputStream(targetPath);
        byte[] bytes = new byte[1024];
        int length = 0;
        while ((length = bais.read(bytes)) != -1) {
            fos.write(bytes, 0, length);
        }
        bais.close();
        fos.close();
    }

    /**
     * 在lua文件末尾追加 "/" 和文本
     * @param text 追加的文本
     * @param savePath lua文件路径
     */
    public static void addTextToLua(String text, String savePath) {
        // Append mode keeps existing content and creates the file if absent; each call adds a
        // slash followed by the UTF-8 text.
        try (FileOutputStream fos = new FileOutputStream(savePath, true)) {
            fos.write("/".getBytes(StandardCharsets.UTF_8));
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isSpecialApplInstalled(Activity ac, String packageName) {
        PackageManager pm = ac.getPackageManager();
        List<PackageInfo> pnfs = pm.getInstalledPackages(0);
        List<String> applList = new ArrayList<>();
        if (pnfs != null) {
            for (int i = 0; i < pnfs.size(); i++) {
                applList.add(pnfs.get(i).packageName);
            }
        }
        return applList.contains(packageName);
    }
}
