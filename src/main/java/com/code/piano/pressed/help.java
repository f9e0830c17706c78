/*
 * Shows the help screen by reading help.html from assets and rendering its HTML tags into a single
 * text view.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class help extends BaseActivity {//帮助
	private TextView helpView;
	private String helpDoc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);// 添加布局
		// Uses the same asset-to-HTML path as the about screen, through tool.ReadAssets.
		helpDoc = tool.ReadAssets(this,"help.html");// 从 assets 读出 html
		helpView= this.findViewById(R.id.helpTextView1);//获取布局里的helpView对象
		helpView.setText(Html.fromHtml(helpDoc));//自动解析html标签并输出
	}

}
