/*
 * Moves the window's existing content view into this layout and this layout into the decor view,
 * then runs each gesture through two steps. onInterceptTouchEvent records where a touch went down
 * and takes the gesture once a rightward move from near the left edge passes the touch slop. From
 * then on, onTouchEvent shifts the content by the distance from that point. On release it either
 * finishes the activity or animates the content back. attachToActivity must run before any touch
 * arrives, because onTouchEvent reads both content and activity without checking them.
 */
package com.code.piano.pressed;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑返回：包住活动窗口的内容，从左边缘向右拖动时内容跟随滑动，松手时超过三分之一宽度就关闭活动，否则弹回。
 */
public class SwipeBackLayout extends FrameLayout {
	private Activity activity;
	private View content;
	/**
	 * Width in pixels of the left strip where a drag may start.
	 */
	private final int edge;
	private final int touchSlop;
	/**
	 * X of the last ACTION_DOWN in this layout's own coordinates. The layout itself never moves,
	 * so later X values stay comparable to it while the content slides.
	 */
	private float downX;
	/**
	 * Set by onInterceptTouchEvent once the gesture qualifies. It stays true until release, so
	 * every later event of that gesture comes to onTouchEvent.
	 */
	private boolean dragging;

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 24 dp converted to pixels: at density 2 the strip is 48 px wide.
		edge = (int) (24 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 把窗口原来的内容移进本布局，再把本布局放进窗口
	 */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		// The view has to leave the decor before addView, because a view with a parent cannot be
		// added to another one.
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downX <= edge && event.getX() - downX > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				// A down reaches here only when no child consumed it. Claiming it only inside the
				// edge strip keeps the following moves coming to this view.
				return downX <= edge;
			case MotionEvent.ACTION_MOVE:
				// Clamped at 0 so that dragging back past the starting point never slides the
				// content to the left.
				content.setTranslationX(Math.max(0, event.getX() - downX));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// With a width of 1080 the limit is 360: a translation of 400 finishes the
				// activity, and 300 snaps back.
				if (content.getTranslationX() > getWidth() / 3f) {
					activity.finish();
					// Called right after finish so this slide-out replaces the default exit
					// animation; 0 gives the incoming screen no animation.
					activity.overridePendingTransition(0, R.anim.base_slide_right_out);
				} else {
					content.animate().translationX(0);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
}
