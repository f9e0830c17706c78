/*
 * Hosts a ViewPager whose pages 0 to 2 match three toolbar tabs. onCreate wires the tab views
 * first, then starts a thread whose only work is to post the pager setup back to the UI thread.
 * That setup attaches the fragment adapter, opens page 1 and installs a listener that tints the
 * selected tab icon. A tab click sets the page, and the page change recolors the icons.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.code.piano.pressed.fragment.fragAdapter;

public class main2 extends BaseActivity implements View.OnClickListener {//主活动 2
	public static BaseActivity main;
	private LinearLayout searchTab, homeTab, meTab;
	private ImageView searchIcon, homeIcon, meIcon;
	private ViewPager vpager;

	public void initView() {
		main = this;// 保存当前实例
		searchTab = (LinearLayout) $(R.id.toolbarSearch);
		homeTab = (LinearLayout) $(R.id.toolbarHome);
		meTab = (LinearLayout) $(R.id.toolbarMe);

		searchIcon = (ImageView) $(R.id.toolbarSearchImg);
		homeIcon = (ImageView) $(R.id.toolbarHomeImg);
		meIcon = (ImageView) $(R.id.toolbarMeImg);
		searchTab.setOnClickListener(this);
		homeTab.setOnClickListener(this);
		meTab.setOnClickListener(this);
	}

	/**
	 * Shorthand for findViewById; callers cast the result themselves.
	 */
	public View $(int id) {
		return findViewById(id);
	}

	@Override
	public void onClick(View v) {
		// Tabs map to pages 0 search, 1 home and 2 me. vpager is assigned only once PagerSetupTask
		// has run on the UI thread.
		switch (v.getId()) {
		case R.id.toolbarSearch:
			vpager.setCurrentItem(0); // set fragment index
			break;
		case R.id.toolbarHome:
			vpager.setCurrentItem(1); // set fragment index
			break;
		case R.id.toolbarMe:
			vpager.setCurrentItem(2);// set fragment index
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main2);// 添加布局
		initView();
		init();

	}

	private void init() {
		PagerLoader loader = new PagerLoader();
		loader.start();
	}

	class PagerLoader extends Thread {

		@Override
		public void run() {
			runOnUiThread(new PagerSetupTask());
		}

		class PagerSetupTask implements Runnable {

			@Override
			public void run() {
				fragAdapter tabadapter = new fragAdapter(getSupportFragmentManager());
				vpager = findViewById(R.id.viewPager);
				vpager.setAdapter(tabadapter);
				// Keeps up to three pages on each side of the current one alive instead of
				// recreating them.
				vpager.setOffscreenPageLimit(3);
				vpager.setOnPageChangeListener(new TabPageChangeListener());
				vpager.setCurrentItem(1);
			}

			class TabPageChangeListener implements ViewPager.OnPageChangeListener {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					TypedArray cl = obtainStyledAttributes(new int[] {R.attr.anti,R.attr.color1});
					// The fallback colors apply only when the current theme does not define the
					// attribute.
					int anti = cl.getColor(0, 0x909090);//未选中颜色
					int color1 = cl.getColor(1, 0x008cff);//选中颜色
					cl.recycle();
					
					// Resetting all three icons first means only the selected one ends up in
					// color1. For example, position 2 leaves search and home in anti and tints me
					// in color1.
					searchIcon.setColorFilter(anti);
					homeIcon.setColorFilter(anti);
					meIcon.setColorFilter(anti);
					
					
					switch (position) {
					case 0:
						searchIcon.setColorFilter(color1);
						break;
					case 1:
						homeIcon.setColorFilter(color1);
						break;
					case 2:
						meIcon.setColorFilter(color1);
						break;
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

			}
		}
	}
}
