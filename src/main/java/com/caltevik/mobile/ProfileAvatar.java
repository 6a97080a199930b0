package com.caltevik.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Avatar vectorial de un perfil.
 *
 * <p>Todo se dibuja con {@link Path} y {@link Canvas} a partir de las operaciones de
 * {@link AvatarArt}, sin imágenes.</p>
 */
final class ProfileAvatar extends Drawable {

    private final int  index;
    private final boolean circle;
    private final List<AvatarArt.Op> ops;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path  path  = new Path();
    private final RectF rect  = new RectF();
    private int alpha = 255;

    ProfileAvatar(int index, boolean circle) {
        this.index  = ProfileLogic.mod(index, ProfileLogic.AVATARS);
        this.circle = circle;
        this.ops    = AvatarArt.ops(this.index);
    }

    /** Con esquinas redondeadas, no circular. */
    static ProfileAvatar of(int index) { return new ProfileAvatar(index, false); }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;

        // Las coordenadas de las operaciones van sobre una cuadrícula de 100 unidades.
        final float k = Math.min(b.width(), b.height()) / 100f;
        // Saving first lets restoreToCount undo the translate and the clip, so the caller's canvas
        // is left as it was.
        final int save = canvas.save();
        // The grid starts at the bounds' top-left corner. With 48x64 bounds, k is 0.48 and the art
        // fills a 48x48 square at the top.
        canvas.translate(b.left, b.top);

        final int bg = AvatarArt.background(index);

        // Recorte redondeado (o circular) vía Path.
        rect.set(0, 0, 100 * k, 100 * k);
        // 50 units is half the 100-unit side, so the rounded rect becomes a circle. 22 gives
        // rounded corners.
        final float r = (circle ? 50f : 22f) * k;
        path.reset();
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        // The clip comes before the background, so every shape is cut to the rounded outline.
        canvas.clipPath(path);

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        paint.setColor(bg);

        // Fondo
        paint.setAlpha(alpha);
        canvas.drawRect(rect, paint);

        // Ops are drawn in list order, so later ones paint over earlier ones.
        for (AvatarArt.Op o : ops) {
            // setColor also replaces the paint's alpha with the colour's own, so alpha must be
            // reapplied after every colour change.
            paint.setColor(AvatarArt.resolve(o.color, bg));
            paint.setAlpha(alpha);
            final float[] v = o.v;
            if (o.fill) paint.setStyle(Paint.Style.FILL);
            else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(o.stroke * k);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }

            // kind picks the shape and how v is read. CIRCLE is centre plus radius, OVAL is centre
            // plus two radii, RECT is left, top, right, bottom and corner radius, TRI is three
            // points, ARC is centre, radius, start and sweep, and anything else is a line between
            // two points.
            switch (o.kind) {
                case AvatarArt.CIRCLE:
                    canvas.drawCircle(v[0] * k, v[1] * k, v[2] * k, paint);
                    break;
                case AvatarArt.OVAL:
                    rect.set((v[0] - v[2]) * k, (v[1] - v[3]) * k,
                             (v[0] + v[2]) * k, (v[1] + v[3]) * k);
                    canvas.drawOval(rect, paint);
                    break;
                case AvatarArt.RECT:
                    canvas.drawRoundRect(v[0] * k, v[1] * k, v[2] * k, v[3] * k,
                            v[4] * k, v[4] * k, paint);
                    break;
                case AvatarArt.TRI:
                    // The path still holds the clip outline, so it must be reset before each
                    // triangle.
                    path.reset();
                    path.moveTo(v[0] * k, v[1] * k);
                    path.lineTo(v[2] * k, v[3] * k);
                    path.lineTo(v[4] * k, v[5] * k);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case AvatarArt.ARC:
                    rect.set((v[0] - v[2]) * k, (v[1] - v[2]) * k,
                             (v[0] + v[2]) * k, (v[1] + v[2]) * k);
                    // Start and sweep are in degrees and are not scaled by k. useCenter is false,
                    // so no wedge lines are drawn to the centre.
                    canvas.drawArc(rect, v[3], v[4], false, paint);
                    break;
                default: // l
                    canvas.drawLine(v[0] * k, v[1] * k, v[2] * k, v[3] * k, paint);
                    break;
            }
        }
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
