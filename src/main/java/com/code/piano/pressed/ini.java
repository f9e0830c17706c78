/*
 * Loads settings from the private "ini" SharedPreferences file into fields, using defaults for
 * missing keys. It exposes them as a fixed-order array of 14 slots.
 */
package com.code.piano.pressed;

import android.content.Context;
import android.content.SharedPreferences;

public class ini {
	/**
	 * These three fields are static, so each new ini overwrites the values that every instance
	 * returns.
	 */
	private static int table, enter, stop;
	private boolean posi, speed, mainz, numz, stopz, mainSpeedz, timeCarry, timeVague, beBeautiful;
	private int timeAcc;
	private String theme;
	private SharedPreferences sp;

	public ini(Context c) {
		sp = c.getSharedPreferences("ini", Context.MODE_PRIVATE);
		table = sp.getInt("table", 100);
		enter = sp.getInt("enter", 500);
		stop = sp.getInt("stop", 200);
		posi = sp.getBoolean("posi", true);
		speed = sp.getBoolean("speed", true);
		mainz = sp.getBoolean("mainz", true);
		numz = sp.getBoolean("numz", true);
		stopz = sp.getBoolean("stopz", true);
        beBeautiful = sp.getBoolean("beBeautiful", false);//是否美化
		timeAcc = sp.getInt("timeAcc", 1);
		timeCarry = sp.getBoolean("timeCarry", false);
		mainSpeedz = sp.getBoolean("mainSpeedz", true);
		// The field timeVague is stored under the key "Vague", not "timeVague".
		timeVague = sp.getBoolean("Vague", false);// 背景虚化
		theme = sp.getString("theme", "2");
	}

	public Object[] getIni() {
		// Callers read by index, for example 0 table, 1 enter, 2 stop, 8 beBeautiful and 13 theme.
		// Ints and booleans come back boxed.
		Object[] obj = new Object[14];
		obj[0] = table;
		obj[1] = enter;
		obj[2] = stop;
		obj[3] = posi;
		obj[4] = speed;
		obj[5] = mainz;
		obj[6] = numz;
		obj[7] = stopz;
		obj[8] = beBeautiful;
		obj[9] = timeAcc;
		obj[10] = timeCarry;
		obj[11] = mainSpeedz;
		obj[12] = timeVague;
		obj[13] = theme;
		return obj;
	}

}
