/*
 * Draws a grey ring with a teal arc for progress out of max, using a fixed 12 dp stroke and fixed
 * colours. The attribute set is only passed on to View, whereas the library's view takes its bar
 * thickness and colours from XML attributes.
 */
package com.github.guilhe.circularprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circular progress view library (not served in this package for the support
 * library): a ring with an arc for the progress, and an animated setProgress that reports its
 * steps and its end through OnProgressChangeAnimationCallback.
 */
public class CircularProgressView extends View {

    public interface OnProgressChangeAnimationCallback {
        void onProgressChanged(float progress);

        void onAnimationFinished(float progress);
    }

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private float progress;
    private OnProgressChangeAnimationCallback callback;
    private ValueAnimator animator;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint p : new Paint[]{background, arc}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(12 * context.getResources().getDisplayMetrics().density);
        }
        background.setColor(Color.LTGRAY);
        arc.setColor(Color.rgb(0x20, 0xaa, 0x97));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgressAnimationCallback(OnProgressChangeAnimationCallback callback) {
        this.callback = callback;
    }

    public void setProgress(float value, boolean animate) {
        if (animator != null) animator.cancel();
        if (!animate) {
            apply(value);
            if (callback != null) callback.onAnimationFinished(progress);
            return;
        }
        animator = ValueAnimator.ofFloat(progress, value);
        animator.setDuration(300);
        animator.addUpdateListener(a -> apply((Float) a.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                if (!cancelled && callback != null) callback.onAnimationFinished(progress);
            }
        });
        animator.start();
    }

    private void apply(float value) {
        progress = Math.max(0, Math.min(max, value));
        if (callback != null) callback.onProgressChanged(progress);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arc.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, background);
        canvas.drawArc(bounds, -90, 360 * progress / max, false, arc);
    }
}
