package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/**
 * Icono de los reproductores de música y video: un disco o una pastilla de color con una palabra
 * corta que dice qué hace. Cada tipo tiene su color, así que play y pausa, o el corazón vacío y
 * el lleno, se distinguen a simple vista.
 */
final class Ico extends View {
    private static final String[] PALABRA = new String[33];
    private static final int[] COLOR = new int[33];

    static {
        poner(1, "PLAY", 0xFF2EAD5B);
        poner(2, "PAUSA", 0xFFE0A21B);
        poner(3, "ATRÁS", 0xFF5A6272);
        poner(4, "BUSCAR", 0xFF2C7BE5);
        poner(5, "↻", 0xFF19BFD2);
        poner(6, "COLA", 0xFF7A5AF8);
        poner(7, "MENÚ", 0xFF5A6272);
        poner(8, "♡", 0xFF8A8F99);
        poner(9, "♥", 0xFFE5484D);
        poner(10, "SIG", 0xFF2C7BE5);
        poner(11, "ANT", 0xFF2C7BE5);
        poner(12, "AZAR", 0xFF9C6ADE);
        poner(13, "REP", 0xFF12A594);
        poner(14, "-10", 0xFF3E6FB0);
        poner(15, "+10", 0xFF3E6FB0);
        poner(16, "INICIO", 0xFF19BFD2);
        poner(17, "BIBLIO", 0xFFB26B00);
        poner(18, "BAJAR", 0xFF5A6272);
        poner(19, "+", 0xFF2EAD5B);
        poner(21, "AJUSTES", 0xFF5A6272);
        poner(22, "TAMAÑO", 0xFF3E6FB0);
        poner(23, "MÚSICA", 0xFFD6409F);
        poner(27, "REP 1", 0xFF0B7A6E);
        poner(29, "DESCARGA", 0xFF1F8A4C);
        poner(31, "RECIENTE", 0xFFB26B00);
        poner(32, "TELÉFONO", 0xFF6B7A8F);
    }

    private static void poner(int tipo, String palabra, int color) {
        PALABRA[tipo] = palabra;
        COLOR[tipo] = color;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int tipo;
    private int color;
    private int circulo;

    Ico(Context c, int tipo, int color) {
        super(c);
        this.tipo = tipo;
        this.color = color;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        describe();
    }

    /** La palabra del icono también se lee en voz alta (y se puede tocar por su nombre). */
    private void describe() {
        setContentDescription(tipo > 0 && tipo < PALABRA.length && PALABRA[tipo] != null ? PALABRA[tipo] : null);
    }

    /** Con un color distinto de 0 dibuja un disco lleno detrás del icono. */
    Ico circle(int fill) {
        circulo = fill;
        invalidate();
        return this;
    }

    void set(int tipo) {
        this.tipo = tipo;
        describe();
        invalidate();
    }

    void tint(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float r = Math.min(w, h) / 2f;
        boolean conocido = tipo > 0 && tipo < PALABRA.length && PALABRA[tipo] != null;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circulo != 0 ? circulo : conocido ? COLOR[tipo] : 0xFF5A6272);
        canvas.drawCircle(w / 2f, h / 2f, r, paint);
        String palabra = conocido ? PALABRA[tipo] : String.valueOf(tipo);
        paint.setColor(circulo != 0 && conocido ? COLOR[tipo] : color);
        paint.setTextSize(Math.min(r * 0.8f, 2.6f * r / Math.max(2, palabra.length())));
        canvas.drawText(palabra, w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
