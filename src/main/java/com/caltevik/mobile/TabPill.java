package com.caltevik.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * "Píldora" del selector de pestañas: un rectángulo redondeado que se dibuja
 * detrás de la pestaña activa y se desliza (interpolando posición y tamaño)
 * hasta el rectángulo destino indicado en coordenadas del padre.
 */
final class TabPill extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;
    private float left;
    private float top;
    private float width;
    private float height;
    private boolean placed;
    /**
     * Holds the only running animation. moveTo and onDetachedFromWindow cancel it first, so two
     * animations never write the same fields.
     */
    private ValueAnimator animator;

    /** @param color color de relleno. */
    TabPill(Context context, int color, float radiusPx) {
        super(context);
        paint.setColor(color);
        this.radius = radiusPx;
        setFocusable(false);
        setClickable(false);
    }

    /**
     * Measures 0 under any mode other than EXACTLY. The pill is drawn at left/top inside this
     * view, so the parent must give it an exact size that covers the targets.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Solo acepta el tamaño exacto que imponga el padre; si no, 0.
        int measuredWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthSpec) : 0;
        int measuredHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightSpec) : 0;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /** Mueve la píldora al rectángulo destino (coordenadas del padre).
     *  Sin colocación previa, duration<=0 o animated=false → coloca sin animar. */
    void moveTo(float targetLeft, float targetTop, float targetWidth,
                float targetHeight, boolean animated, int duration) {
        // Cancel before reading the fields, so the previous update listener stops moving them.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // The first call has no start rectangle to interpolate from, so it always jumps. After
        // that, placed stays true.
        if (!placed || !animated || duration <= 0) {
            left = targetLeft;
            top = targetTop;
            width = targetWidth;
            height = targetHeight;
            placed = true;
            invalidate();
            return;
        }
        // Interpola desde la posición actual hasta el destino.
        final float startLeft = left;
        final float startTop = top;
        final float startWidth = width;
        final float startHeight = height;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                left = startLeft + (targetLeft - startLeft) * t;
                top = startTop + (targetTop - startTop) * t;
                width = startWidth + (targetWidth - startWidth) * t;
                height = startHeight + (targetHeight - startHeight) * t;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing before the first moveTo or for a zero-size rectangle.
        if (!placed || width <= 0f || height <= 0f) return;
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from invalidating a detached view.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
