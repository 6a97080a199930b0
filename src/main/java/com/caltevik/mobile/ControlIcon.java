/*
 * Draws a vector icon for a clickable TextView instead of showing its text: the label is painted
 * transparent and is used only as a key in onDraw. onDraw centres a 48-unit grid on the view,
 * scales it to the shorter side, and picks a shape for the label, with a fallback that prints the
 * label itself. All shapes share one Paint, so onDraw resets colour, alpha, stroke width and
 * STROKE style on every pass before the helpers change it. style() replaces the oval ripple
 * background with one of three looks, and glassBar builds a rounded translucent row to hold such
 * buttons.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;

final class ControlIcon extends android.widget.TextView {
    /**
     * Kinds accepted by style(); any other value is drawn like PLAIN.
     */
    static final int PLAIN = 0;
    static final int GLASS = 1;
    static final int ACCENT = 2;
    /**
     * Shared by every shape helper, so each helper's style or width change stays in effect for
     * later drawing in the same pass.
     */
    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    /**
     * The transparent text colour hides the TextView's own text, while the label still selects the
     * icon in onDraw and the description is left for accessibility.
     */
    ControlIcon(Context context, String label, String description) {
        super(context);
        setText(label);
        setContentDescription(description);
        setTextColor(Color.TRANSPARENT);
        android.graphics.drawable.GradientDrawable content =
                new android.graphics.drawable.GradientDrawable();
        content.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        // Only the two labels that onDraw renders as play and pause get a dark translucent oval;
        // every other label starts with a fully transparent one.
        content.setColor(label.equals("\u25b6") || label.equals("\u2161") ? 0x8c000000 : 0);
        setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x40ffffff), content, null));
        setClickable(true);
    }

    /**
     * Rounds to whole pixels, e.g. 6 at density 2.75 is 16.5 and becomes 17.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Fila redondeada de vidrio: fondo translúcido y filete sutil. */
    static android.widget.LinearLayout glassBar(Context context) {
        // Padding, corner radius and stroke are scaled by density here because this static helper
        // has no ControlIcon instance to call dp on.
        float density = context.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int inset = Math.round(4 * density);
        row.setPadding(inset, 0, inset, 0);
        android.graphics.drawable.GradientDrawable glass =
                new android.graphics.drawable.GradientDrawable();
        glass.setColor(0x9912161f);
        glass.setCornerRadius(26 * density);
        // Max keeps the filete visible on low-density screens, e.g. density 0.4 rounds to 0 and is
        // raised to 1 px.
        glass.setStroke(Math.max(1, Math.round(density)), 0x2effffff);
        row.setBackground(glass);
        return row;
    }

    /**
     * Replaces the whole background set in the constructor, so the dark play/pause fill is dropped
     * once this runs; returns this so calls can be chained after construction.
     */
    ControlIcon style(int kind) {
        android.graphics.drawable.GradientDrawable content =
                new android.graphics.drawable.GradientDrawable();
        content.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        if (kind == ACCENT) {
            content.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TL_BR);
            content.setColors(new int[]{0xff35dcee, 0xff0e86a6});
            // Elevation is set only in this branch; the other kinds leave the current elevation as
            // it is.
            setElevation(dp(6));
        } else if (kind == GLASS) {
            content.setColor(0x7012161f);
            content.setStroke(Math.max(1, dp(1)), 0x30ffffff);
        } else {
            content.setColor(Color.TRANSPARENT);
        }
        setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x44ffffff), content, null));
        return this;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        String icon = getText().toString();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Maps the 48-unit grid onto the shorter side, e.g. a 96 by 120 px view gives scale 2, so
        // grid ±24 reaches the left and right edges and the 2.6 stroke becomes 5.2 px.
        float scale = Math.min(getWidth(), getHeight()) / 48f;
        // Saved here and restored after the switch so the translate and scale do not leak into
        // later drawing on the same canvas.
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale);
        paint.setColor(Color.WHITE);
        // Disabled icons are dimmed to alpha 110 out of 255 instead of being hidden.
        paint.setAlpha(isEnabled() ? 255 : 110);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        // Cases are matched on the exact label text, so a label with extra spaces or another
        // character falls through to the text fallback.
        switch (icon) {
            case "\u25b6" -> triangle(canvas, -7, -12, 13, 0, -7, 12, true);
            case "\u2161" -> {
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(-10, -13, -3, 13), 2.5f, 2.5f, paint);
                canvas.drawRoundRect(new RectF(3, -13, 10, 13), 2.5f, 2.5f, paint);
            }
            case "\u23ed" -> {
                triangle(canvas, -11, -10, 5, 0, -11, 10, true);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(8, -11, 12, 11), 2, 2, paint);
            }
            case "\u23ee" -> {
                triangle(canvas, 11, -10, -5, 0, 11, 10, true);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(-12, -11, -8, 11), 2, 2, paint);
            }
            case "\u2039" -> {
                canvas.drawLine(5, -11, -5, 0, paint);
                canvas.drawLine(-5, 0, 5, 11, paint);
            }
            case "\u2699" -> {
                canvas.drawCircle(0, 0, 9, paint);
                canvas.drawCircle(0, 0, 3, paint);
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    canvas.drawLine((float) Math.cos(angle) * 11, (float) Math.sin(angle) * 11,
                            (float) Math.cos(angle) * 15, (float) Math.sin(angle) * 15, paint);
                }
            }
            case "\u2715" -> {
                canvas.drawLine(-9, -9, 9, 9, paint);
                canvas.drawLine(9, -9, -9, 9, paint);
            }
            case "\u26f6" -> corners(canvas);
            case "\u2921" -> {
                canvas.drawLine(-13, -5, -5, -5, paint);
                canvas.drawLine(-5, -5, -5, -13, paint);
                canvas.drawLine(5, -13, 5, -5, paint);
                canvas.drawLine(5, -5, 13, -5, paint);
                canvas.drawLine(-13, 5, -5, 5, paint);
                canvas.drawLine(-5, 5, -5, 13, paint);
                canvas.drawLine(5, 13, 5, 5, paint);
                canvas.drawLine(5, 5, 13, 5, paint);
            }
            case "list" -> {
                for (int i = -1; i <= 1; i++) {
                    float rowY = i * 9f;
                    paint.setStyle(android.graphics.Paint.Style.FILL);
                    canvas.drawCircle(-12, rowY, 2, paint);
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    canvas.drawLine(-5, rowY, 13, rowY, paint);
                }
            }
            // Both skip labels share one drawing; the label starting with the left-turning arrow
            // is drawn mirrored.
            case "10\u21b7", "\u21b610" -> skip(canvas, icon.equals("\u21b610"));
            // Three labels share the speaker; only the multiplication sign draws it crossed out,
            // the other two draw sound waves.
            case "\u266b", "\u25d6", "\u00d7" -> speaker(canvas, icon.equals("\u00d7"));
            case "\u21bb" -> {
                canvas.drawArc(new RectF(-12, -12, 12, 12), -80, 285, false, paint);
                triangle(canvas, 8, -15, 14, -3, 2, -3, true);
            }
            case "\u29c9" -> {
                canvas.drawRoundRect(new RectF(-14, -11, 14, 9), 3.5f, 3.5f, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(1, -1, 12, 7), 2, 2, paint);
            }
            case "\u25a3" -> square(canvas, true);
            case "\u25a2" -> square(canvas, false);
            case "CC" -> {
                canvas.drawRoundRect(new RectF(-15, -10.5f, 15, 10.5f), 3.5f, 3.5f, paint);
                canvas.drawLine(-9, -2, -3, -2, paint);
                canvas.drawLine(1, -2, 9, -2, paint);
                canvas.drawLine(-9, 4, 1, 4, paint);
                canvas.drawLine(5, 4, 9, 4, paint);
            }
            case "cast" -> {
                canvas.drawRoundRect(new RectF(-14, -10, 14, 10), 2, 2, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawCircle(-11, 8, 2, paint);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                canvas.drawArc(new RectF(-16, 1, -2, 15), 270, 90, false, paint);
                canvas.drawArc(new RectF(-18, -5, 5, 18), 270, 90, false, paint);
            }
            case "eye", "eye_off" -> {
                android.graphics.Path eye = new android.graphics.Path();
                eye.moveTo(-16, 0);
                eye.cubicTo(-8, -12, 8, -12, 16, 0);
                eye.cubicTo(8, 12, -8, 12, -16, 0);
                canvas.drawPath(eye, paint);
                canvas.drawCircle(0, 0, 4, paint);
                if (icon.equals("eye_off")) canvas.drawLine(-17, 14, 17, -14, paint);
            }
            // Unknown labels are printed as text, 18 grid units tall, centred on the icon.
            default -> label(canvas, icon, 18);
        }
        canvas.restore();
    }

    /**
     * The mirror is applied inside save/restore so the "10" drawn afterwards by label is never
     * flipped.
     */
    private void skip(android.graphics.Canvas canvas, boolean mirror) {
        canvas.save();
        if (mirror) canvas.scale(-1, 1);
        float radius = 13f;
        // Arco abierto de 270° con una punta de flecha en su extremo.
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), -45, 270, false, paint);
        // The arc runs from -45 degrees through 270 degrees of sweep and so ends at 225, which is
        // why the arrowhead sits at that angle.
        double arrowAngle = Math.toRadians(225);
        float arrowX = (float) (Math.cos(arrowAngle) * radius);
        float arrowY = (float) (Math.sin(arrowAngle) * radius);
        // (-sin, cos) is the tangent at the arc's end. At 225 degrees the end point is about
        // (-9.19, -9.19), and the tip, 5 units along the tangent, lands near (-5.66, -12.73).
        float normalX = (float) -Math.sin(arrowAngle);
        float normalY = (float) Math.cos(arrowAngle);
        float outwardX = (float) Math.cos(arrowAngle);
        float outwardY = (float) Math.sin(arrowAngle);
        float size = 5.0f;
        android.graphics.Path arrowhead = new android.graphics.Path();
        arrowhead.moveTo(arrowX + normalX * size, arrowY + normalY * size);
        // The base of the head straddles the arc by 4.5 units inward and outward along the radius,
        // so the arrow stays centred on the stroke.
        float spreadX = outwardX * 4.5f;
        float spreadY = outwardY * 4.5f;
        arrowhead.lineTo(arrowX + spreadX, arrowY + spreadY);
        arrowhead.lineTo(arrowX - spreadX, arrowY - spreadY);
        arrowhead.close();
        paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(arrowhead, paint);
        canvas.restore();
        // "10" pequeño y centrado dentro del arco.
        label(canvas, "10", 11);
    }

    /**
     * The body is drawn with a thinner 1.6 stroke, and the width goes back to 2.6 before the waves
     * or cross so their lines match the other icons.
     */
    private void speaker(android.graphics.Canvas canvas, boolean muted) {
        android.graphics.Path body = new android.graphics.Path();
        body.moveTo(-15, -5);
        body.lineTo(-9, -5);
        body.lineTo(-2, -11);
        body.lineTo(-2, 11);
        body.lineTo(-9, 5);
        body.lineTo(-15, 5);
        body.close();
        paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1.6f);
        canvas.drawPath(body, paint);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f);
        if (muted) {
            canvas.drawLine(5, -6, 14, 6, paint);
            canvas.drawLine(14, -6, 5, 6, paint);
        } else {
            canvas.drawArc(new RectF(-5, -9, 13, 9), -60, 120, false, paint);
            canvas.drawArc(new RectF(0, -14, 20, 14), -60, 120, false, paint);
        }
    }

    /**
     * When on, two opposite corner brackets are drawn inside the frame; when off, a filled inner
     * rectangle is drawn instead.
     */
    private void square(android.graphics.Canvas canvas, boolean on) {
        canvas.drawRoundRect(new RectF(-15, -10.5f, 15, 10.5f), 3, 3, paint);
        if (on) {
            canvas.drawLine(-9, -4, -4, -4, paint);
            canvas.drawLine(-9, -4, -9, 1, paint);
            canvas.drawLine(9, 4, 4, 4, paint);
            canvas.drawLine(9, 4, 9, -1, paint);
        } else {
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawRoundRect(new RectF(-9, -5, 9, 5), 1.5f, 1.5f, paint);
        }
    }

    /**
     * Size is in grid units because the canvas is already scaled, so the text grows with the view
     * like the strokes.
     */
    private void label(android.graphics.Canvas canvas, String text, int size) {
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setTextSize(size);
        // Offsetting the baseline by half of ascent plus descent centres the glyphs vertically,
        // e.g. ascent -14 and descent 4 put the baseline at y 5.
        canvas.drawText(text, 0, -(paint.ascent() + paint.descent()) / 2f, paint);
    }

    /**
     * A filled triangle uses FILL_AND_STROKE, so the rounded join rounds its corners and grows it
     * by half the stroke width.
     */
    private void triangle(android.graphics.Canvas canvas, float ax, float ay,
                          float bx, float by, float cx, float cy, boolean fill) {
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(ax, ay);
        path.lineTo(bx, by);
        path.lineTo(cx, cy);
        path.close();
        paint.setStyle(fill ? android.graphics.Paint.Style.FILL_AND_STROKE
                : android.graphics.Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws no style of its own and depends on the STROKE style that onDraw sets before the
     * switch.
     */
    private void corners(android.graphics.Canvas canvas) {
        canvas.drawLine(-14, -5, -14, -14, paint);
        canvas.drawLine(-14, -14, -5, -14, paint);
        canvas.drawLine(5, -14, 14, -14, paint);
        canvas.drawLine(14, -14, 14, -5, paint);
        canvas.drawLine(-14, 5, -14, 14, paint);
        canvas.drawLine(-14, 14, -5, 14, paint);
        canvas.drawLine(5, 14, 14, 14, paint);
        canvas.drawLine(14, 14, 14, 5, paint);
    }
}
