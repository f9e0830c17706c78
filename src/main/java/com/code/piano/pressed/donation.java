/*
 * Shows the donation screen. It decodes the wx.png asset into a bitmap for the QR image view, and
 * it hands taps on the second view to an inner listener that calls pay.openALiPay with this
 * activity.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.code.piano.pressed.tools.pay;

import java.io.IOException;
import java.io.InputStream;

public class donation extends BaseActivity {//捐赠
	private TextView donateButton;
	private ImageView qrImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donation);// 添加布局
		qrImage = this.findViewById(R.id.donationImageView1);// 获取控件qrImage
		donateButton = this.findViewById(R.id.donationImageView2);// 获取捐赠按钮

		try {
			// The stream is closed right after decoding. If opening or reading throws,
			// setImageBitmap is skipped and the image view keeps what the layout gave it.
			InputStream in = getResources().getAssets().open("wx.png");
			Bitmap bm = BitmapFactory.decodeStream(in);// 读出二维码图片
			in.close();
			qrImage.setImageBitmap(bm);// 输出二维码图片
		} catch (IOException e) {
		}
		donateButton.setOnClickListener(new AlipayClickListener());// 设置捐赠按钮点击事件

	}

	class AlipayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// donation.this passes the outer activity, not the listener, as the context.
			pay.openALiPay(donation.this, 0);// 打开支付宝界面进行支付
		}
	}

}
