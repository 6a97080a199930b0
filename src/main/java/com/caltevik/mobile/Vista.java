/*
 * Static helpers that build Android views and dialogs in code instead of XML. Every size goes
 * through dp, so spacing, corner radii and icon sizes scale with screen density. The small
 * builders (text views, rounded backgrounds, images, rows, columns, spacers) are combined by
 * opciones and pedirTexto into modal dialogs with rounded dark panels. Those dialogs report the
 * user's choice through one-method callbacks (Elegir, Texto), and they always dismiss themselves
 * before calling back.
 */
package com.caltevik.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Vista {
    private Vista() { }

    /**
     * Multiplies by display density and rounds, so 14 dp at density 2.75 gives 38.5, which rounds
     * to 39 px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static int anchoPantalla(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The radius is given in dp and converted here, so corners look the same size on any density.
     */
    static GradientDrawable fondo(int color, float radioDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radioDp));
        return g;
    }

    /**
     * Has no corner radius and needs no Context; the arriba colour fades into abajo from top to
     * bottom.
     */
    static GradientDrawable degradado(int arriba, int abajo) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{arriba, abajo});
    }

    static TextView texto(Context c, String s, float sp, int color, boolean negrita) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Turning off font padding leaves the caller's setPadding as the only space around the
        // text.
        t.setIncludeFontPadding(false);
        // When negrita is false the default typeface is kept.
        if (negrita) t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return t;
    }

    /**
     * Returns the same view, so it can wrap texto(...) in one expression.
     */
    static TextView unaLinea(TextView t) {
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    static TextView lineas(TextView t, int n) {
        t.setMaxLines(n);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    static ImageView imagen(Context c, int radioDp, int colorFondo) {
        ImageView v = new ImageView(c);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setBackground(fondo(colorFondo, radioDp, c));
        // Clipping to the outline makes the cropped picture follow the rounded background instead
        // of drawing over its corners.
        v.setClipToOutline(true);
        return v;
    }

    static void cargar(Activity a, ImageView dest, String url, int tamPx) {
        // A null or empty URL leaves only the coloured background.
        if (url == null || url.isEmpty()) return;
        try {
            // The requested size has a floor of 64 px, so 40 becomes 64. Any Throwable from
            // loading is swallowed and never reaches the caller.
            Artwork.load(a, dest, url, Math.max(64, tamPx));
        } catch (Throwable ignored) { }
    }

    static TextView insignia(Context c, String t, int color) {
        // Builds a small label: 10 sp bold white text on a pill with a 4 dp radius and 5 dp by 2
        // dp padding.
        TextView v = texto(c, t, 10, Color.WHITE, true);
        v.setPadding(dp(c, 5), dp(c, 2), dp(c, 5), dp(c, 2));
        v.setBackground(fondo(color, 4, c));
        return v;
    }

    static Dialog pantallaCompleta(Activity a, int colorFondo) {
        Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window w = d.getWindow();
        // getWindow can return null, and then all window styling is skipped.
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(colorFondo));
            w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // ADJUST_RESIZE shrinks the content when the keyboard opens, and the status and
            // navigation bars get the same colour as the background.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.setStatusBarColor(colorFondo);
            w.setNavigationBarColor(colorFondo);
        }
        return d;
    }

    static LinearLayout fila(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout columna(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static View espacio(Context c, int ancho, int alto) {
        View v = new View(c);
        // Width and height are used as given (pixels or LayoutParams constants), not as dp; the
        // view is meant for a LinearLayout parent.
        v.setLayoutParams(new LinearLayout.LayoutParams(ancho, alto));
        return v;
    }

    /** icono pulsable cuadrado de tamDp de lado */
    static Ico boton(Context c, int tipo, int color, int tamDp) {
        Ico v = new Ico(c, tipo, color);
        // The square side is converted from dp here.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, tamDp), dp(c, tamDp)));
        v.setClickable(true);
        v.setFocusable(true);
        return v;
    }

    /**
     * Receives the index in items of the row that was tapped.
     */
    interface Elegir { void en(int i); }

    /**
     * A null titulo omits the header, and items must not be null because its length is read.
     */
    static void opciones(final Activity a, String titulo, final String[] items, final Elegir elegir) {
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = columna(a);
        panel.setPadding(dp(a, 8), dp(a, 14), dp(a, 8), dp(a, 10));
        panel.setBackground(fondo(0xFF1F1F1F, 18, a));
        if (titulo != null) {
            TextView tt = texto(a, titulo, 16, Color.WHITE, true);
            tt.setPadding(dp(a, 14), 0, dp(a, 14), dp(a, 10));
            panel.addView(tt);
        }
        for (int i = 0; i < items.length; i++) {
            TextView fila = texto(a, items[i], 15, Color.WHITE, false);
            fila.setPadding(dp(a, 14), dp(a, 13), dp(a, 14), dp(a, 13));
            fila.setBackgroundResource(android.R.drawable.list_selector_background);
            final int idx = i;
            fila.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is already dismissed by the time the callback runs.
                    d.dismiss();
                    elegir.en(idx);
                }
            });
            panel.addView(fila);
        }
        // The scroll view lets a long list scroll inside the dialog instead of running past the
        // screen.
        ScrollView sv = new ScrollView(a);
        sv.addView(panel);
        d.setContentView(sv);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window lets the panel's rounded corners show.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is min(screen − 32 dp, 420 dp): a 1080 px screen at density 3 gives min(984,
            // 1260) = 984 px, while wide screens are capped at 420 dp.
            w.setLayout(Math.min(anchoPantalla(a) - dp(a, 32), dp(a, 420)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Receives the trimmed, non-empty text.
     */
    interface Texto { void en(String s); }

    static void pedirTexto(final Activity a, String titulo, String ayuda, final Texto listo) {
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout ph = columna(a);
        ph.setPadding(dp(a, 20), dp(a, 18), dp(a, 20), dp(a, 14));
        ph.setBackground(fondo(0xFF1F1F1F, 18, a));
        ph.addView(texto(a, titulo, 17, Color.WHITE, true));
        final EditText in = new EditText(a);
        in.setHint(ayuda);
        in.setSingleLine(true);
        in.setTextColor(Color.WHITE);
        in.setHintTextColor(0xFF8A8A8A);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ip.topMargin = dp(a, 12);
        ph.addView(in, ip);
        LinearLayout botones = fila(a);
        botones.setGravity(Gravity.END);
        TextView cancelar = texto(a, "Cancelar", 15, 0xFFB3B3B3, true);
        cancelar.setPadding(dp(a, 14), dp(a, 14), dp(a, 14), dp(a, 6));
        TextView aceptar = texto(a, "Crear", 15, 0xFF1ED760, true);
        aceptar.setPadding(dp(a, 14), dp(a, 14), dp(a, 4), dp(a, 6));
        botones.addView(cancelar);
        botones.addView(aceptar);
        ph.addView(botones, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
        aceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Input that is blank after trimming, such as "  ", does nothing and keeps the
                // dialog open.
                String s = in.getText().toString().trim();
                if (s.isEmpty()) return;
                d.dismiss();
                listo.en(s);
            }
        });
        d.setContentView(ph);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Same width rule as opciones, but with a 40 dp side margin.
            w.setLayout(Math.min(anchoPantalla(a) - dp(a, 40), dp(a, 420)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    static FrameLayout.LayoutParams marco(int w, int h, int grv) {
        return new FrameLayout.LayoutParams(w, h, grv);
    }
}
