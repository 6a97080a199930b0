/*
 * Renders one icon's op list onto a canvas, fitting the 32-unit grid into the drawable's bounds as
 * the largest centred square. The ops are fetched once at construction. Each draw sets up a shared
 * Paint and replays every op; drawOp switches on the op kind and decodes path verb streams into a
 * reused Path.
 */
package com.caltevik.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

/** Draws an IconArt icon, scaled and centred to fit its bounds. */
final class IconDrawable extends Drawable {
    private final List<IconArt.Op> ops;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private int color;
    private int alpha = 0xFF;

    IconDrawable(int icon, int color) {
        this.ops = IconArt.ops(icon);
        this.color = color;
    }

    void setColor(int color) { this.color = color; invalidateSelf(); }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        // Grid-to-pixel scale uses the shorter side, so the icon stays square. Bounds of 48x64
        // give s = 1.5, a 48-pixel icon shifted down by (64 - 48) / 2 = 8.
        float s = Math.min(b.width(), b.height()) / 32f;
        // The canvas state is saved so the translate and scale are undone afterwards and do not
        // affect later drawing on the same canvas.
        int save = canvas.save();
        canvas.translate(b.left + (b.width() - 32f * s) / 2f, b.top + (b.height() - 32f * s) / 2f);
        canvas.scale(s, s);
        paint.setColor(color);
        // Alpha is set after the colour, so the drawable's alpha replaces any alpha carried in the
        // colour.
        paint.setAlpha(alpha);
        // Stroke width is in grid units, so it scales with the icon: 2.4 at s = 1.5 becomes 3.6
        // pixels.
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (IconArt.Op op : ops) drawOp(canvas, op);
        canvas.restoreToCount(save);
    }

    private void drawOp(Canvas canvas, IconArt.Op op) {
        float[] v = op.v;
        // The shared paint is restyled for every op; otherwise a filled op's style would carry
        // over into the next op.
        paint.setStyle(op.fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        switch (op.kind) {
            case IconArt.LINE:
                canvas.drawLine(v[0], v[1], v[2], v[3], paint);
                break;
            case IconArt.RRECT:
                canvas.drawRoundRect(v[0], v[1], v[2], v[3], v[4], v[4], paint);
                break;
            case IconArt.CIRCLE:
                canvas.drawCircle(v[0], v[1], v[2], paint);
                break;
            case IconArt.ARC:
                // Arcs store a centre and radius, so the bounding oval drawArc needs is rebuilt in
                // the reused rect.
                rect.set(v[0] - v[2], v[1] - v[2], v[0] + v[2], v[1] + v[2]);
                canvas.drawArc(rect, v[3], v[4], false, paint);
                break;
            case IconArt.PATH:
            default: {
                path.reset();
                int i = 0;
                while (i < v.length) {
                    // Verb codes are stored as floats and compared after truncation to int. Any
                    // code other than move, line or cubic closes the subpath and consumes no
                    // coordinates.
                    int verb = (int) v[i++];
                    if (verb == (int) IconArt.M) {
                        path.moveTo(v[i++], v[i++]);
                    } else if (verb == (int) IconArt.L) {
                        path.lineTo(v[i++], v[i++]);
                    } else if (verb == (int) IconArt.C) {
                        path.cubicTo(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4], v[i + 5]);
                        i += 6;
                    } else {
                        path.close();
                    }
                }
                canvas.drawPath(path, paint);
                break;
            }
        }
    }

    @Override
    public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

    @Override
    public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
