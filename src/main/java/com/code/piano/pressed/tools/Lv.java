package com.code.piano.pressed.tools;

/**
 * 等级：第 n 级需要 n*100 经验升到下一级。
 */
public class Lv {
	private static final int STEP = 100;

	/** 经验 exp 对应的等级，从 1 开始 */
	public static int getLv(int exp) {
		int lv = 1;
		while (exp >= lv * STEP) {
			exp -= lv * STEP;
			lv++;
		}
		return lv;
	}

	/** 当前等级升级所需的经验 */
	public static int getMax(int exp) {
		return getLv(exp) * STEP;
	}

	/** 当前等级内已获得的经验 */
	public static int getRest(int exp) {
		int lv = getLv(exp);
		return exp - STEP * lv * (lv - 1) / 2;
	}
}
