/*
 * Draws a spinner: a dark disc, a faint full ring and a 270° arc with a gradient tail that turns
 * around the centre. A ValueAnimator drives angle and redraws; sync starts it only while the view
 * is shown and attached and cancels it otherwise, and it is called from the attach and both
 * visibility callbacks.
 */
package com.caltevik.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class LoadingRing extends View {

    private ValueAnimator spin;
    private float angle;
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    LoadingRing(Context context) {
        super(context);
        disc.setColor(0x8C0B0F16);
        disc.setStyle(Paint.Style.FILL);
        base.setColor(0x2EFFFFFF);
        base.setStyle(Paint.Style.STROKE);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Sizes scale with the width. Example: w = h = 112 gives a stroke of max(3, 8) = 8 and an
        // inset of 30.24, so the ring box runs from 30.24 to 81.76.
        float stroke = Math.max(3f, w / 14f);
        base.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        float inset = w * 0.27f;
        box.set(inset, inset, w - inset, h - inset);
        // The gradient runs from transparent at 0° to cyan at 0.75 of the turn, the same 270° the
        // arc spans, so the arc fades in from its start to a solid head.
        arc.setShader(new SweepGradient(w / 2f, h / 2f,
                new int[]{0x0019BFD2, 0xFF6FE8F5}, new float[]{0f, 0.75f}));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, Math.min(cx, cy), disc);
        canvas.drawArc(box, 0f, 360f, false, base);
        canvas.save();
        // Rotating the canvas moves the shader with the arc, so the fade stays aligned while it
        // spins.
        canvas.rotate(angle, cx, cy);
        canvas.drawArc(box, 0f, 270f, false, arc);
        canvas.restore();
    }

    // Runs the spin animation only while the view is shown and attached.
    private void sync() {
        boolean visible = isShown() && getWindowToken() != null;
        if (visible && spin == null) {
            // One linear 0–360 sweep every 950 ms, repeated forever; a non-null spin marks it as
            // running, so repeated sync calls do not stack animators.
            spin = ValueAnimator.ofFloat(0f, 360f);
            spin.setDuration(950);
            spin.setInterpolator(new LinearInterpolator());
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.addUpdateListener(a -> {
                angle = (float) a.getAnimatedValue();
                invalidate();
            });
            spin.start();
        } else if (!visible && spin != null) {
            spin.cancel();
            spin = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The window token is still set during this callback, so sync would keep the spin.
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View v, int vis) {
        super.onVisibilityChanged(v, vis);
        sync();
    }

    @Override
    protected void onWindowVisibilityChanged(int vis) {
        super.onWindowVisibilityChanged(vis);
        sync();
    }
}
