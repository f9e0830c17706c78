/*
 * Stand-in for the WaveView of the com.zmide.debug library, which can't be had: a view that
 * fills a moving sine wave in the colour given to setColor, and reports the wave's height at its
 * middle to an OnWaveAnimationListener as it moves.
 */
package com.zmide.debug.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
    private OnWaveAnimationListener listener;
    private float phase;

    public interface OnWaveAnimationListener {
        void OnWaveAnimation(float y);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new PhaseListener());
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setOnWaveAnimationListener(OnWaveAnimationListener listener) {
        this.listener = listener;
    }

    /** Height of the wave's surface above the bottom edge at x. */
    private float surface(float x) {
        float amplitude = getHeight() / 4f;
        return getHeight() / 2f + amplitude * (float) Math.sin(2 * Math.PI * x / Math.max(1, getWidth()) + phase);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.moveTo(0, getHeight());
        for (int x = 0; x <= getWidth(); x += 8) {
            path.lineTo(x, getHeight() - surface(x));
        }
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    private class PhaseListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            phase = (float) animation.getAnimatedValue();
            if (listener != null) {
                listener.OnWaveAnimation(surface(getWidth() / 2f));
            }
            invalidate();
        }
    }
}
