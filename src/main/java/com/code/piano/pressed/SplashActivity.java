/*
 * Launch screen that sets a theme from the "ini" preferences, hides the skip view and asks
 * PermissionHelper for storage, internet and vibrate permissions. When the result arrives, it
 * opens main2 if permission was granted, or asks the user to grant it by hand. It finishes in both
 * cases.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.Toast;

import com.ifreedomer.permissionhelpler.PermissionHelper;

public class SplashActivity extends Activity {
   static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE};
   private PermissionHelper.Callback permissionResultCallback =new permissionResultCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	ADRTLogCatReader.onContext(this,"com.aide.red");
		// Called before super.onCreate and setContentView, so the window uses the chosen style.
		theme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

               findViewById(R.id.skip_view).setVisibility(View.GONE);
        PermissionHelper helper = new PermissionHelper(this);
        helper.requestPermission(permissionResultCallback, PERMISSIONS);
         
      	}
	private class permissionResultCallback implements PermissionHelper.Callback {

    	@Override
         public void onPermissionResult(boolean hasPermission) {
            if (hasPermission) {
              
				startActivity(new Intent(SplashActivity.this, main2.class));
            } else {
                Toast.makeText(SplashActivity.this, "请手动授予钢琴键读写权限", Toast.LENGTH_LONG).show();

            }finish();
               	     
        	}
    }
	/**
	 * Unlike BaseActivity, any stored value other than "0" or "" gives Light. A value of ""
	 * follows the clock: hours 7 to 17 give Light, so 06:30 is Dark.
	 */
	private void theme() {
		sharedPreferences = this.getSharedPreferences("ini",
				Context.MODE_PRIVATE);
		String theme = sharedPreferences.getString("theme", "");
		
		if (theme.equals("0"))
		{
			this.setTheme(R.style.Dark);
		} else {
			if (theme.equals("")) {
			
				Time t = new Time();
				t.setToNow(); // 取得系统时间。
				int hour = t.hour; // 0-23
				if (hour < 18 && hour > 6) {
					setsTheme(1);
				} else {
					setsTheme(0);
				}
                
			}else{
				this.setTheme(R.style.Light);}
		}
	
	}
	private SharedPreferences sharedPreferences;

	/**
	 * 1 selects Light; every other value selects Dark.
	 */
	private void setsTheme(int theme) {


		switch (theme) {
		case 1:
			setTheme(R.style.Light);
			break;
		default:
			setTheme(R.style.Dark);

		}
	}

	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onResume() {
			
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Drops anything still queued on handler, so nothing runs after destroy.
		handler.removeCallbacksAndMessages(null);
	}
}
