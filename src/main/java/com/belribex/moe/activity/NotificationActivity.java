/*
 * Installs a downloaded package and then closes itself without setting a layout. The intent extras
 * give a numeric type and a file path. Type 1 sends a system install intent, type 2 hands the file
 * to ApkInstaller, both then cancel the download notification, and any other type just finishes.
 */
package com.belribex.moe.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Window;

import com.belribex.moe.ApkInstaller;
import com.belribex.moe.BaseActivity;
import com.belribex.moe.UpdateNotifier;

import java.io.File;

public class NotificationActivity extends BaseActivity {
	public static String EXTRA_TYPE = "type";
	public static String EXTRA_FILE_PATH = "typeStr";
	private Intent intent;
	private int type; // 1 走文件安装, 2 交由 ApkInstaller 处理
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initViews();
		loadData();
	}

	@Override
	protected final void initViews() {
		intent = getIntent();
		String typeText = intent.getStringExtra(EXTRA_TYPE);
		// The type extra must be a decimal string; a missing or non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		type = Integer.valueOf(typeText);
		filePath = intent.getStringExtra(EXTRA_FILE_PATH);
	}

	@Override
	protected final void loadData() {
		UpdateNotifier notifier = new UpdateNotifier(this);
		switch (type) {
			case 1:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// From API 24 the file is shared as a content URI through the authority
				// packageName + ".fileprovider", with read access granted by the flag above. Older
				// versions get a plain file URI.
				intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath)) : Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
				startActivity(intent);
				notifier.cancelNotification(UpdateNotifier.downloadNotificationId);
				break;
			case 2:
				// The same authority is passed from API 24 on, and an empty string below it.
				ApkInstaller.install(filePath, this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getPackageName() + ".fileprovider" : "");
				notifier.cancelNotification(UpdateNotifier.downloadNotificationId);

				break;
			default:
				break;
		}
		NotificationActivity.this.finish();
	}
}
