/*
 * Starts other screens and system apps: an activity with two string extras, an activity for a
 * result, the camera writing into a file in the public Downloads folder, and the gallery picker.
 * Results come back to the calling activity's onActivityResult under the given request code.
 */
package com.zalbetro.pangchai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class IntentUtils {

    public static void startAty(Context context, Class<?> cls, String key1, String value1, String key2, String value2) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key1, value1);
        intent.putExtra(key2, value2);
        context.startActivity(intent);
    }

    public static void startAtyForResult(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    /**
     * 拍照, 照片保存到公共下载目录下的 fileName
     */
    public static void startCamera(Activity activity, int requestCode, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, fileName);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, "com.zalbetro.pangchai.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app needs this grant to write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相册选择一张图片
     */
    public static void choicePic(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }
}
