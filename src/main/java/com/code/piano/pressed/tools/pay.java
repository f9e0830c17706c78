/*
 * Builds an Alipay scheme link from one entry of R.array.alipay and opens it in whatever app
 * handles that link, showing a toast when none does.
 */
package com.code.piano.pressed.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.code.piano.pressed.R;

/**
 * 支付宝转账
 */
public class pay {
	/**
	 * 打开支付宝，向 R.array.alipay 中第 index 个收款码付款
	 */
	public static void openALiPay(Context context, int index) {
		// index must be within the array's length, or this throws ArrayIndexOutOfBoundsException.
		String code = context.getResources().getStringArray(R.array.alipay)[index];
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipayqr://platformapi/startapp?saId=10000007&qrcode=https://qr.alipay.com/" + code));
		// Needed because context may not be an Activity, and starting an activity from another
		// context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "未安装支付宝", Toast.LENGTH_SHORT).show();
		}
	}
}
