/*
 * Home screen that records itself in a static field and, on creation, asks for external storage
 * write permission if it is not yet granted.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class main extends BaseActivity {//主页

	/**
	 * This field is public and static and is set in onCreate, so it holds the most recently
	 * created instance.
	 */
	public static main main;//当前实例

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		main = this;// 保存当前实例
		setContentView(R.layout.f1);// 添加布局

		// 检查储存权限
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The request is skipped when the system says a rationale should be shown; it uses
			// request code 1.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				//申请储存权限
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		}
	}
}
