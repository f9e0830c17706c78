/*
 * Runs an on-screen phone-style keypad that plays a sound per key and builds a text line from the
 * keys pressed. Each press reloads settings, may vibrate, and then edits the shared context
 * string: clear all, append a space, delete the last character, or append the key's symbol. After
 * each press the string is shown in the text view. The pressed image is swapped in on ACTION_DOWN
 * and swapped back on ACTION_UP.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class num2 extends BaseActivity implements View.OnTouchListener {
	private ImageView i1;
	private ImageView i2;
	private ImageView i3;
	private ImageView i4;
	private ImageView i5;
	private ImageView i6;
	private ImageView i7;
	private ImageView i8;
	private ImageView i9;
	private ImageView iStar;
	private ImageView i0;
	private ImageView iPound;
	private ImageView iStart;
	private ImageView iDelete;
	private TextView text;
	private TextView deAll;
	/**
	 * Holds the text built so far, shown after every press; it starts empty.
	 */
	private String context="";
	/**
	 * Holds the key code: 0 to 9 for the digits, 10 for '*' and 11 for '#'.
	 */
	private int add;
	private ini iniHelper;
	private Object[] settings;
	private SoundPlayUtils soundPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.num);
		soundPlayer = new SoundPlayUtils();
		soundPlayer.init(this);
		// 设置键的对应图片
		i1 = findViewById(R.id.num1);
		i2 = findViewById(R.id.num2);
		i3 = findViewById(R.id.num3);
		i4 = findViewById(R.id.num4);
		i5 = findViewById(R.id.num5);
		i6 = findViewById(R.id.num6);
		i7 = findViewById(R.id.num7);
		i8 = findViewById(R.id.num8);
		i9 = findViewById(R.id.num9);
		iStar = findViewById(R.id.numStar);
		i0 = findViewById(R.id.num0);
		iPound = findViewById(R.id.numPound);
		iStart = findViewById(R.id.numStart);
		iDelete = findViewById(R.id.numDelete);
		text = findViewById(R.id.numText);
		deAll= findViewById(R.id.numDeAll);
		deAll.setOnTouchListener(this);
		text.setText(context);
		// 给所有键设置监听事件
		i1.setOnTouchListener(this);
		i2.setOnTouchListener(this);
		i3.setOnTouchListener(this);
		i4.setOnTouchListener(this);
		i5.setOnTouchListener(this);
		i6.setOnTouchListener(this);
		i7.setOnTouchListener(this);
		i8.setOnTouchListener(this);
		i9.setOnTouchListener(this);
		iStar.setOnTouchListener(this);
		i0.setOnTouchListener(this);
		iPound.setOnTouchListener(this);
		iStart.setOnTouchListener(this);
		iDelete.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundResource(R.drawable.num2true);
			// Settings are read again on every press, so the vibration flag in settings[7] can
			// change while this screen is open.
			iniHelper = new ini(this);
			settings = iniHelper.getIni();
			if ((boolean) settings[7]) {
				Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
	            vibrator.vibrate(30);
			}
			// 判断是否按键
			if (v.getId() == R.id.numDeAll) {
				context="";
			} else if ((v.getId() == R.id.numStart)) {
				context = context+" ";
			} else if ((v.getId() == R.id.numDelete)) {
				// The length check makes delete on an empty line do nothing instead of failing in
				// substring.
				if (context.length() > 0) {
					context = context.substring(0, context.length() - 1);
				}
			} else {
				switch (v.getId()) {
				case R.id.num1:
					add = 1;
					break;
				case R.id.num2:
					add = 2;
					break;
				case R.id.num3:
					add = 3;
					break;
				case R.id.num4:
					add = 4;
					break;
				case R.id.num5:
					add = 5;
					break;
				case R.id.num6:
					add = 6;
					break;
				case R.id.num7:
					add = 7;
					break;
				case R.id.num8:
					add = 8;
					break;
				case R.id.num9:
					add = 9;
					break;
				case R.id.numStar:
					add = 10;
					break;
				case R.id.num0:
					add = 0;
					break;
				case R.id.numPound:
					add = 11;
					break;
			
				}
				// Adding 1 gives sound ids 1 to 12, so '0' plays 1, '9' plays 10, '*' plays 11 and
				// '#' plays 12, as on the rhythm screen.
				soundPlayer.play(add+1);
				// The codes 10 and 11 are stored as the symbols '*' and '#'; other codes are
				// appended as their digit.
				if(add==10)
					context = context + "*";
				else if (add==11)
					context = context + "#";
				else
					context = context + add;
			}
			text.setText(context);
		} else if (event.getAction() == MotionEvent.ACTION_UP){
			v.setBackgroundResource(R.drawable.num2);	}
		
		// Returning true keeps this view receiving the rest of the gesture, including the
		// ACTION_UP that restores the normal image.
		return true;
	}
}
