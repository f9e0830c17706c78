/*
 * Base activity that applies a theme read from the "ini" preferences, makes the status and
 * navigation bars translucent on Lollipop and later, and attaches a SwipeBackLayout inflated from
 * R.layout.base. The theme() method stores the value it used in oldtheme. Each onResume compares
 * the stored value against it and recreates the activity when they differ, so onCreate picks the
 * theme again. Subclasses also get a cached view lookup, a toast helper they can call from any
 * thread, and slide transitions when starting activities and going back.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class BaseActivity extends AppCompatActivity {
	private SwipeBackLayout layout;
	private SparseArray<View> views = new SparseArray<>();
	/**是否显示标题栏*/
	private boolean isshowtitle = true;
	/**是否显示状态栏*/
	private boolean isshowstate = true;
	private SharedPreferences sharedPreferences;
	/**
	 * Uses the runtime class, so each subclass logs under its own simple name.
	 */
	protected final String TAG=BaseActivity.this.getClass().getSimpleName();
	private String oldtheme="2";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	ADRTLogCatReader.onContext(this,"com.aide.red");
		super.onCreate(savedInstanceState);
 
        // Runs before subclasses call setContentView, so their views inflate with the chosen
        // style.
        theme();
        if (!isshowtitle) {
        	//隐藏标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (isshowstate&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	//修改状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        
       layout=(SwipeBackLayout)LayoutInflater.from(this).inflate(R.layout.base, null);
       layout.attachToActivity(this);
   
        Log.d(TAG, "onCreate: " + this.toString());

    }
	/**
	 * Static, so all instances share the last toast shown; each toast call replaces it.
	 */
	private static Toast toast;
	/**
	 * 显示toast
	 * @param msg
	 */
	public void toast(String msg) {
		// Posting to the UI thread lets network callbacks call toast directly.
		runOnUiThread(new ToastRunnable	(msg));
	}
	private class ToastRunnable implements Runnable {
		private final String msg;
		ToastRunnable(String msg) {

			this.msg = msg;
		}

		@Override
		public void run() {
			toast = Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	/**
	 * 使用缓存的查找View
	 * @param id
	 * @param <T>
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id) {
		View v = views.get(id);
		// A null result is cached too, but get returns null for it, so the lookup is tried again
		// on the next call.
		if (null == v) {
			v = findViewById(id);
			views.put(id, v);
		}
		return (T) v;
	}

    @Override
    protected void onResume() {
        super.onResume();
        theme2();
       
    }
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_remain);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.base_slide_right_out);
	}
  	/**
  	 * A stored "0" gives Dark and "1" gives Light. Any other value, including a missing key read
  	 * as "", follows the clock: hours 7 to 17 give Light, so 17:59 is Light and 18:00 is Dark.
  	 */
  	private void theme(){
        //主题
        	sharedPreferences=	this.getSharedPreferences("ini",Context.MODE_PRIVATE);
        	String theme=sharedPreferences.getString("theme", "");
        	oldtheme=theme;
    		if ( theme.equals("0") ) {
    			this.setTheme(R.style.Dark);
    		} else{
    			if(theme.equals("1")){
    			this.setTheme(R.style.Light);}
    			else{
    				 Time t = new Time();
					t.setToNow(); // 取得系统时间。
					int hour = t.hour; // 0-23
    			    if(hour<18&&hour>6){
    			    	setsTheme(1);
    			    }else{setsTheme(0);}
    			}
    		} 
       }
  	private void theme2(){
     
        //主题
        sharedPreferences=	this.getSharedPreferences("ini",Context.MODE_PRIVATE);
        String theme=sharedPreferences.getString("theme", "");
    	// recreate rebuilds the activity, so onCreate runs theme() again with the new value.
    	if(oldtheme=="2"||!theme.equals(oldtheme))	{
    		oldtheme=theme;
    		this.recreate();
         }
       }
	  private void setsTheme(int theme){
	        switch (theme) {
	        	case 1:
					setTheme(R.style.Light);
					break;
				default:
					setTheme(R.style.Dark);
	        	
	        }
	  }
  	
  }
