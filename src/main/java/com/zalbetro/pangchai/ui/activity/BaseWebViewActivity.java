/*
 * Connects a web page's file-upload request to Android pickers and hands the result back through
 * one stored ValueCallback. choosePic stores the callback and shows a bottom panel offering
 * camera, gallery or cancel. chooseFile stores it and opens a generic content picker straight
 * away. Panel clicks check a runtime permission first; onRequestPermissionsResult then resumes the
 * same action under the same request code, or answers the callback as cancelled. onActivityResult
 * turns the outcome into a Uri, delivers it and clears mFilePathCallback, so a callback must be
 * stored before any picker starts.
 */
package com.zalbetro.pangchai.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.base.BaseActivity;
import com.zalbetro.pangchai.constant.Constant;
import com.zalbetro.pangchai.ui.weight.BottomPopView;
import com.zalbetro.pangchai.util.IntentUtils;
import com.zalbetro.pangchai.util.ToastUtils;

import java.io.File;

public class BaseWebViewActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Each code serves both startActivityForResult and requestPermissions, so a permission answer
	 * and a picker result for the same action share one number.
	 */
	private final static int REQUEST_CODE_FILE =  161;
	private final static int REQUEST_CODE_PIC  =  162;
	private final static int REQUEST_CODE_CAMERA = 163;

	/// 显示/隐藏选择图片面板的消息
	private final static int HANDLER_MSG_SHOW = 0;
	private final static int HANDLER_MSG_DISMISS = 1;


	/**
	 * Name of the photo the camera path expects; it is set just before each camera start and read
	 * back in onActivityResult to rebuild the file path.
	 */
	private String       mUploadImageFileName;
	private BottomPopView  mUploadPicBv;
	/**
	 * Pending answer for the page; null when no chooser is waiting.
	 */
	private ValueCallback< Uri[] > mFilePathCallback;


	/**
	 * Created with the activity, so it is bound to the looper of the creating thread and show and
	 * dismiss requests run there, whichever thread sends them.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
				case HANDLER_MSG_SHOW:
					mUploadPicBv.showBottomView(true);
					break;

				case HANDLER_MSG_DISMISS:
					mUploadPicBv.dismissBottomView();
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Returns no layout here; subclasses such as MainActivity supply their own.
	 */
	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void initView() {
		// The panel is built here, so subclasses must call super.initView() for its three buttons
		// to reach onClick.
		mUploadPicBv = new BottomPopView(this, R.layout.panel_choice_upload_pic_bottom_view);
		View inflateView = mUploadPicBv.getView();

		inflateView.findViewById(R.id.tv_aquire_pic_cancle).setOnClickListener(this);
		inflateView.findViewById(R.id.tv_start_camera).setOnClickListener(this);
		inflateView.findViewById(R.id.tv_choice_pic).setOnClickListener(this);
	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {

	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent resultValue) {
		/// 传递null值告诉WebView本次操作被取消
		if(resultCode == RESULT_CANCELED){
			// The null check covers a cancel that arrives when no chooser is waiting, such as a
			// second cancel tap.
			if(mFilePathCallback != null){
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}
			return;
		}

		Uri uri = null;
		switch(requestCode){
			case REQUEST_CODE_PIC:
				uri = resultValue.getData();
				break;
			case REQUEST_CODE_FILE: {
				uri = resultValue.getData();
				break;
			}
			case REQUEST_CODE_CAMERA: {
				// No intent data is read for this case; the photo is looked up by name in the
				// public Downloads directory, e.g. a stored name of 123.jpg maps to
				// Downloads/123.jpg there.
				File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mUploadImageFileName);
				Log.d(Constant.LOG_TAG, String.format("path = %s", tempFile.getAbsolutePath()));
				// From Android 7.0 a content Uri is built through the FileProvider, whose
				// authority string has to match the provider declared for the app; older versions
				// take a plain file Uri.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(this, "com.zalbetro.pangchai.fileprovider", tempFile);
				} else {
					uri = Uri.fromFile(tempFile);
				}
				break;
			}
			default:
				break;
			}
		// An unknown request code leaves uri null, so the callback stays pending; once delivered
		// it is cleared so it is answered only once.
		if(uri != null && mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(new Uri[]{uri});
			mFilePathCallback = null;
		}
	}



	/**
	 * acceptType is not consulted; the picker accepts any MIME type, and CATEGORY_OPENABLE limits
	 * it to items that can be opened as streams.
	 */
	public void chooseFile(final ValueCallback< Uri[] > filePathCallback, final String acceptType) {
		mFilePathCallback = filePathCallback;
		/// 这里调用选择文件, 然后会执行onActivityResult()
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(i, REQUEST_CODE_FILE);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_start_camera:
				// Without the camera permission the click only asks for it;
				// onRequestPermissionsResult then starts the camera under the same request code.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
				} else
				{
					// A millisecond timestamp gives each shot a fresh name, which onActivityResult
					// reuses to find the file.
					mUploadImageFileName = String.format("%s.jpg", System.currentTimeMillis());
					IntentUtils.startCamera(this, REQUEST_CODE_CAMERA, mUploadImageFileName);
				}
				break;
			case R.id.tv_choice_pic:
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PIC);
				} else
				{
					IntentUtils.choicePic(this, REQUEST_CODE_PIC);
				}
				break;

			case R.id.tv_aquire_pic_cancle:
				handler.sendEmptyMessage(HANDLER_MSG_DISMISS);
				// the page's chooser is answered as cancelled
				onActivityResult(REQUEST_CODE_PIC, RESULT_CANCELED, null);
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		if (requestCode == REQUEST_CODE_CAMERA)
		{
			// An empty grantResults, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				mUploadImageFileName = String.format("%s.jpg", System.currentTimeMillis());
				IntentUtils.startCamera(this, REQUEST_CODE_CAMERA, mUploadImageFileName);
			} else
				{
				ToastUtils.custom("存储权限未开启,请先在设置里面打开应用的存储空间权限");
				// Answering as cancelled tells the page the chooser has ended, so it does not keep
				// waiting.
				onActivityResult(requestCode, RESULT_CANCELED, null);
			}
		}


		if (requestCode == REQUEST_CODE_PIC)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				IntentUtils.choicePic(this, REQUEST_CODE_PIC);
			} else
				{
				ToastUtils.custom("存储权限未开启,请先在设置里面打开应用的存储空间权限");
				onActivityResult(requestCode, RESULT_CANCELED, null);
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Only stores the callback and shows the panel; the answer comes later from onActivityResult,
	 * or from a cancel, once the user picks an option.
	 */
	public void choosePic(final ValueCallback< Uri[] > filePathCallback) {
		mFilePathCallback = filePathCallback;
		handler.sendEmptyMessage(HANDLER_MSG_SHOW);
	}
}
