/*
 * Shows the about screen. It loads about.html from assets and renders its HTML tags into a text
 * view. It shows the installed package's version name prefixed with "v", and it opens the donation
 * screen when the donation button is tapped.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class about extends BaseActivity implements View.OnClickListener {
	int layoutId = R.layout.main2;
	private TextView aboutView, ver, Donation;
	private String aboutDoc, versionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);// 添加布局
		aboutDoc = tool.ReadAssets(about.this, "about.html");// 从 assets 读出 html

		aboutView = this.findViewById(R.id.aboutTextView2);// 获取布局里的helpView对象
		Donation = this.findViewById(R.id.aboutDonation);// 获取按钮
		aboutView.setText(Html.fromHtml(aboutDoc));// 自动解析html标签并输出

		ver = this.findViewById(R.id.aboutVersion);// 获取版本控件
		try {
			// Reads versionName from this app's own package info; flags 0 asks for no extra data.
			versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;// 获取软件版本号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ver.setText("v" + versionName);// 输出版本号

		Donation.setOnClickListener(this);// 为按钮设置点击事件

	}

	// 按钮点击事件
	@Override
	public void onClick(View v) {
		Intent inte;
		// Only the donation button is registered with this listener, so one case handles every
		// click it gets.
		switch (v.getId()) {
		case R.id.aboutDonation:
			inte = new Intent(about.this, donation.class);// 新建一个inte来激活donation这个类
			startActivity(inte);// 运行donation这个类
			break;
		}
	}
}
