/*
 * Draws one of several single-colour line icons, chosen by an integer kind fixed at construction,
 * inside a 32-unit design grid that is scaled to fit and centred in the view. tint and badge
 * change state and request a redraw only when the value actually changes. asChip switches
 * permanently to a mode with a filled, outlined circle behind a half-size icon, and only that mode
 * can show the notification dot. onDraw reuses one Paint, so each drawing phase sets its own
 * style, colour and stroke width before use.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** One-colour vector navigation icon. */
final class NavIcon extends View {
    static final int HOME = 0;
    static final int GRID = 6;

    /**
     * Selects the drawing branch in onDraw; any value without its own branch falls through to the
     * final circle-and-line shape.
     */
    private final int kind;
    private int color;
    /**
     * Once asChip sets it, it stays true because no method clears it; the badge is drawn only
     * while it is true.
     */
    private boolean chip;
    private boolean badge;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    NavIcon(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
    }

    void tint(int color) {
        if (color != this.color) {
            this.color = color;
            invalidate();
        }
    }

    void asChip() {
        chip = true;
        invalidate();
    }

    void badge(boolean on) {
        if (on != badge) {
            badge = on;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float edge = Math.min(getWidth(), getHeight());
        // True unless the RGB part of the colour is pure white (alpha is masked off), so any
        // non-white tint picks the first colour of each pair below.
        boolean accent = (color & 0xFFFFFF) != 0xFFFFFF;
        if (chip) {
            float density = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Insetting by half of the 1dp stroke keeps the outline inside the view bounds, since
            // the stroke straddles the circle's edge.
            float radius = edge / 2f - density * 0.5f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accent ? 0x2619BFD2 : 0x1FFFFFFF);
            c.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(accent ? 0x9919BFD2 : 0x26FFFFFF);
            c.drawCircle(cx, cy, radius, paint);
        }
        // Maps the 32-unit grid onto the shorter side, or onto half of it in chip mode. For a 48px
        // chip, scale = 24/32 = 0.75, so the icon covers 24px and the translate below offsets it
        // by (48 - 24)/2 = 12px on each axis.
        float scale = (chip ? edge * 0.50f : edge) / 32f;
        c.save();
        c.translate((getWidth() - 32f * scale) / 2f, (getHeight() - 32f * scale) / 2f);
        c.scale(scale, scale);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Set after scaling, so it is in grid units: the 2.4-unit stroke is 1.8px in the 0.75
        // example and grows with the icon.
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        if (kind == HOME) {
            Path roof = new Path();
            roof.moveTo(4, 14); roof.lineTo(16, 5); roof.lineTo(28, 14);
            c.drawPath(roof, paint);
            c.drawRoundRect(7, 13, 25, 27, 2, 2, paint);
            c.drawRect(14, 19, 18, 27, paint);
        } else if (kind == 1) {
            // Television with antenna and a play triangle.
            c.drawRoundRect(4, 9, 28, 25, 3, 3, paint);
            c.drawLine(13, 5, 16, 9, paint);
            c.drawLine(19, 5, 16, 9, paint);
            Path play = new Path();
            play.moveTo(14, 13); play.lineTo(21, 17); play.lineTo(14, 21); play.close();
            c.drawPath(play, paint);
        } else if (kind == 2) {
            // Clapperboard.
            c.drawRoundRect(5, 11, 27, 27, 2, 2, paint);
            c.drawLine(5, 16, 27, 16, paint);
            c.drawLine(8, 6, 27, 6, paint);
            c.drawLine(8, 6, 5, 11, paint);
            c.drawLine(15, 6, 12, 11, paint);
            c.drawLine(23, 6, 20, 11, paint);
        } else if (kind == 3) {
            // Sheet with text lines.
            c.drawRoundRect(7, 5, 25, 27, 3, 3, paint);
            c.drawLine(11, 11, 21, 11, paint);
            c.drawLine(11, 16, 21, 16, paint);
            c.drawLine(11, 21, 18, 21, paint);
        } else if (kind == 4) {
            // Person: head and shoulders.
            c.drawCircle(16, 10, 5, paint);
            Path shoulders = new Path();
            shoulders.moveTo(6, 27);
            shoulders.cubicTo(6, 17, 26, 17, 26, 27);
            c.drawPath(shoulders, paint);
        } else if (kind == 9) {
            // Trophy: cup, two handles, stem and base.
            Path cup = new Path();
            cup.moveTo(10, 6);
            cup.lineTo(22, 6);
            cup.lineTo(22, 14);
            cup.cubicTo(22, 19, 19, 21, 16, 21);
            cup.cubicTo(13, 21, 10, 19, 10, 14);
            cup.close();
            c.drawPath(cup, paint);
            Path leftHandle = new Path();
            leftHandle.moveTo(10, 9);
            leftHandle.cubicTo(4, 9, 4, 16, 10.5f, 16);
            c.drawPath(leftHandle, paint);
            Path rightHandle = new Path();
            rightHandle.moveTo(22, 9);
            rightHandle.cubicTo(28, 9, 28, 16, 21.5f, 16);
            c.drawPath(rightHandle, paint);
            c.drawLine(16, 21, 16, 25, paint);
            c.drawLine(11, 27, 21, 27, paint);
        } else if (kind == 7) {
            // Download arrow into a tray.
            c.drawLine(16, 5, 16, 19, paint);
            c.drawLine(9, 13, 16, 20, paint);
            c.drawLine(23, 13, 16, 20, paint);
            c.drawLine(6, 22, 6, 27, paint);
            c.drawLine(6, 27, 26, 27, paint);
            c.drawLine(26, 27, 26, 22, paint);
        } else if (kind == GRID) {
            c.drawRoundRect(5, 5, 14, 14, 2.5f, 2.5f, paint);
            c.drawRoundRect(18, 5, 27, 14, 2.5f, 2.5f, paint);
            c.drawRoundRect(5, 18, 14, 27, 2.5f, 2.5f, paint);
            c.drawRoundRect(18, 18, 27, 27, 2.5f, 2.5f, paint);
        } else {
            // Fallback for any kind not matched above: a circle with a line running diagonally off
            // its lower right.
            c.drawCircle(14, 14, 7, paint);
            c.drawLine(19, 19, 27, 27, paint);
        }
        c.restore();

        if (chip && badge) {
            float density = getResources().getDisplayMetrics().density;
            float cx = getWidth() * 0.79f;
            float cy = getHeight() * 0.21f;
            // Never smaller than 3.2dp, so the dot stays visible on small views; on larger views
            // it is 11% of the shorter side.
            float dot = Math.max(3.2f * density, edge * 0.11f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF191A23);
            // The wider opaque circle is painted first and the dot over it, which leaves a 1.6dp
            // ring that separates the dot from the chip and icon underneath.
            c.drawCircle(cx, cy, dot + 1.6f * density, paint);
            paint.setColor(0xFF19BFD2);
            c.drawCircle(cx, cy, dot, paint);
        }
    }
}
