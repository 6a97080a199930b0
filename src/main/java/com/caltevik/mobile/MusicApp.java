/*
 * Builds and runs a full-screen music player inside a Dialog, creating every view in code. Three
 * tabs (home, search, library) are rebuilt from scratch by mostrarTab into contenido. List panels
 * slide over the tabs as detalle, and the full player (Grande) slides over everything inside root.
 * Playback is left to MusicCore: this class registers as its listener, mirrors its state in the
 * mini bar through cambio, and polls the position every 500 ms with tick. Searches run on Tube.IO
 * and post back through Tube.UI, where a gen counter bumped on each navigation lets stale results
 * drop themselves.
 */
package com.caltevik.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * La app de música, construida con vistas a mano (sin XML).
 *
 * El sonido vive en {@link MusicCore}, que sigue sonando aunque se cierre
 * la ventana.
 */
final class MusicApp implements MusicCore.Oyente {

    // ---------- Colores ----------
    static final int BG = 0xFF121212, CARD = 0xFF2A2A2A, VERDE = 0xFF1ED760, GRIS = 0xFFB3B3B3;

    /**
     * One pair per tab, in nav order. The first colour tints the tab icon and the glow under the
     * active label; both colours are the ends of the gradient painted across the label text.
     */
    private static final int[][] NAV_COLORES = {
            {0xFF1ED760, 0xFF00E5FF}, {0xFFFF9100, 0xFFFF2E93}, {0xFFB388FF, 0xFF448AFF}
    };

    /**
     * Each entry is {label shown, search text, background colour as a string for
     * Color.parseColor}. The same table feeds the two-column grid on Inicio and the one-column
     * list on Buscar. When a genre is opened, a fixed suffix is appended to the search text.
     */
    private static final String[][] GENEROS = {
            {"Reggaetón", "reggaeton", "#E8420D"}, {"Salsa", "salsa", "#1E3264"},
            {"Bachata", "bachata", "#8D18E8"}, {"Cumbia", "cumbia", "#1E8C6E"},
            {"Pop latino", "pop latino", "#E91E63"}, {"Urbano", "urbano latino", "#148A08"},
            {"Baladas", "baladas romanticas", "#D96C06"}, {"Rock en español", "rock en español", "#503750"},
            {"Electrónica", "musica electronica", "#0D72EA"}, {"Rancheras", "rancheras", "#B02897"},
            {"Merengue", "merengue", "#477D95"}, {"Éxitos 2026", "exitos 2026", "#DC6A06"},
            {"Trap", "trap latino", "#5F1EE8"}, {"Vallenato", "vallenato", "#B49A00"},
            {"Romántica", "musica romantica", "#C2185B"}, {"Para entrenar", "musica para entrenar", "#1565C0"},
    };

    // {título, búsqueda}
    private static final String[][] DESCUBRIR = {
            {"Éxitos del momento", "éxitos 2026"}, {"Reggaetón", "reggaeton 2026"},
            {"Cumbia", "cumbia 2026"}, {"Bachata", "bachata 2026"},
            {"Pop latino", "pop latino 2026"},
    };

    // ---------- Estado ----------
    private final Activity activity;
    /**
     * Comes from MusicCore.get(activity), so it may outlive this dialog. Every handler reads
     * playback state from it rather than keeping its own copy.
     */
    private final MusicCore core;

    private final Dialog dialogo;
    /**
     * root holds the column plus the Grande panel when it is open. contenido is the weighted area
     * where the active tab and any detail panel are stacked.
     */
    private final FrameLayout root, contenido;
    private final LinearLayout mini, nav;
    private final TextView miniTit, miniArt;
    private final ImageView miniImg;
    private final Ico miniHeart, miniPlay;
    /**
     * Starts with zero width inside its 2 dp track, and actualizarProgreso widens it in proportion
     * to the position.
     */
    private final View miniProg;

    /**
     * The url of the track whose cover the mini bar last loaded. cambio compares against it so
     * that repeated state callbacks for the same track do not reload the image.
     */
    private String miniUrl = "";
    // Se detiene cuando el diálogo ya no se muestra.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!dialogo.isShowing()) return;
            actualizarProgreso();
            // Reschedules itself every 500 ms for as long as the dialog shows. abrir posts it the
            // first time, and the dismiss listener also removes any pending run, so only one loop
            // is alive.
            Tube.UI.postDelayed(this, 500);
        }
    };

    // Pestaña actual: 0 inicio, 1 buscar, 2 biblioteca
    private int tab;
    // Generación: cada cambio la incrementa y deja sin efecto cargas viejas
    private int gen;

    // Panel de detalle superpuesto (null = no hay ninguno abierto)
    private View detalle;
    // Texto bajo el título de la lista abierta.
    private String subLista = "";

    /**
     * Only set when barraBusqueda(true) builds the search field, so it stays null until the Buscar
     * tab has been shown once. Callers check for null before using it.
     */
    private EditText buscarTxt;
    /**
     * Points at the count label of the most recently built list header. cabeceraLista replaces it
     * on each call, so llenarLista and the remote loader always write into the newest panel.
     */
    private TextView cuentaTxt;
    /**
     * Non-null exactly while the full player is on screen. cambio, actualizarProgreso and the back
     * key use this field to decide whether to update or close it.
     */
    private Grande grande;

    /**
     * Builds the whole view tree once: a column of contenido (weighted to take the free height),
     * the hidden mini bar and the nav bar. It then wires system-bar padding, the mini bar buttons,
     * back-key handling and the dismiss cleanup. The dialog is not shown here; abrir does that.
     */
    private MusicApp(Activity activity) {
        this.activity = activity;
        core = MusicCore.get(activity);
        dialogo = Vista.pantallaCompleta(activity, BG);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(BG);

        LinearLayout col = Vista.columna(activity);
        contenido = new FrameLayout(activity);
        // Height 0 with weight 1 makes contenido take whatever height is left after the mini bar
        // and nav bar are measured, so those two stay pinned at the bottom.
        col.addView(contenido, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // ---- Barra del reproductor flotante (oculta al inicio) ----
        mini = Vista.columna(activity);
        LinearLayout miniFila = Vista.fila(activity);
        miniFila.setPadding(Vista.dp(activity, 8), Vista.dp(activity, 8),
                Vista.dp(activity, 4), Vista.dp(activity, 8));
        miniImg = Vista.imagen(activity, 4, 0xFF333333);
        miniFila.addView(miniImg, new LinearLayout.LayoutParams(
                Vista.dp(activity, 42), Vista.dp(activity, 42)));
        LinearLayout info = Vista.columna(activity);
        info.setPadding(Vista.dp(activity, 10), 0, Vista.dp(activity, 6), 0);
        miniTit = Vista.unaLinea(Vista.texto(activity, "", 14, 0xFFFFFFFF, true));
        miniArt = Vista.unaLinea(Vista.texto(activity, "", 12, GRIS, false));
        miniArt.setPadding(0, Vista.dp(activity, 3), 0, 0);
        info.addView(miniTit); info.addView(miniArt);
        miniFila.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        miniHeart = Vista.boton(activity, 8, 0xFFFFFFFF, 40);
        miniPlay = Vista.boton(activity, 2, 0xFFFFFFFF, 40);
        Ico miniNext = Vista.boton(activity, 10, 0xFFFFFFFF, 40);
        miniFila.addView(miniHeart);
        miniFila.addView(miniPlay);
        miniFila.addView(miniNext);
        mini.addView(miniFila);
        // La línea del progreso de la canción, dentro del mismo borde redondo
        FrameLayout pista = new FrameLayout(activity);
        pista.setBackgroundColor(0x33FFFFFF);
        miniProg = new View(activity);
        miniProg.setBackgroundColor(0xFFFFFFFF);
        // Width 0 and full height, anchored at the start, so the bar grows left to right as
        // actualizarProgreso sets its width.
        pista.addView(miniProg, Vista.marco(0, MATCH_PARENT, Gravity.START));
        mini.addView(pista, new LinearLayout.LayoutParams(MATCH_PARENT, Vista.dp(activity, 2)));
        mini.setBackground(Vista.fondo(CARD, 8, activity));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        mlp.setMargins(Vista.dp(activity, 8), 0, Vista.dp(activity, 8), Vista.dp(activity, 4));
        col.addView(mini, mlp);

        // ---- Barra de navegación ----
        nav = Vista.fila(activity);
        nav.setBackgroundColor(BG);
        nav.setPadding(0, Vista.dp(activity, 10), 0, Vista.dp(activity, 14));
        String[] etiquetas = {"Inicio", "Buscar", "Tu biblioteca"};
        int[] iconos = {16, 4, 17}; // home, search, library
        // Each item gets the icon as child 0 and the label as child 1. mostrarTab casts by those
        // positions, so adding views must keep that order.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            LinearLayout item = Vista.columna(activity);
            item.setGravity(Gravity.CENTER);
            Ico ic = new Ico(activity, iconos[i], NAV_COLORES[i][0]);
            item.addView(ic, new LinearLayout.LayoutParams(
                    Vista.dp(activity, 34), Vista.dp(activity, 34)));
            TextView tx = Vista.texto(activity, etiquetas[i], 13, 0xFFFFFFFF, true);
            tx.setGravity(Gravity.CENTER);
            tx.setPadding(Vista.dp(activity, 4), Vista.dp(activity, 4),
                    Vista.dp(activity, 4), 0);
            final int[] cols = NAV_COLORES[i];
            tx.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                        int ol, int ot, int or, int ob) {
                    // El degradado cubre el ancho real del texto
                    float anchoTexto = tx.getPaint().measureText(tx.getText().toString());
                    // The gradient is centred on the real text width, not the view width. Example:
                    // a label view 200 px wide with text measuring 120 px gives inicio 40, so the
                    // gradient runs from x 40 to 160 and the full colour range shows on the
                    // letters.
                    float inicio = (tx.getWidth() - anchoTexto) / 2f;
                    tx.getPaint().setShader(new LinearGradient(
                            inicio, 0, inicio + anchoTexto, 0, cols[0], cols[1],
                            Shader.TileMode.CLAMP));
                    tx.invalidate();
                }
            });
            item.addView(tx, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            item.setClickable(true);
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { mostrarTab(idx); }
            });
            nav.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        col.addView(nav);

        // Built from the layout params given here: fill parent both ways, gravity top.
        root.addView(col, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.TOP));
        // Los botones de Android (atrás/inicio) NO deben tapar la barra:
        // el contenido termina justo antes, con o sin botones en pantalla.
        int barraSistema;
        // Looks up the platform dimension by name at run time. A result of 0 means it was not
        // found, and a fixed 48 dp height is used instead.
        int recursoSistema = activity.getResources().getIdentifier(
                "navigation_bar_height", "dimen", "android");
        if (recursoSistema > 0) {
            barraSistema = activity.getResources().getDimensionPixelSize(recursoSistema);
        } else {
            barraSistema = Vista.dp(activity, 48);
        }
        col.setPadding(0, 0, 0, barraSistema);
        final int navAlto = barraSistema;
        // Modo gestos: el aviso del sistema ya trae el tamaño real, se usa ese
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                // A bottom inset of 0 falls back to the height found above, so the bar is never
                // flush with the screen edge. The top inset is applied too, so content starts
                // below the status bar. The insets are returned unchanged for other listeners.
                int abajo = in.getSystemWindowInsetBottom();
                int arriba = in.getSystemWindowInsetTop();
                col.setPadding(0, arriba, 0, abajo > 0 ? abajo : navAlto);
                return in;
            }
        });

        // ---- Eventos del mini reproductor ----
        mini.setOnClickListener(new View.OnClickListener() {
            // Uses the local root because the field of the same name is only assigned at the end
            // of the constructor.
            @Override public void onClick(View v) { abrirGrande(root); }
        });
        miniPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MusicApp.this.core.alternarPausa(); }
        });
        miniNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MusicApp.this.core.siguiente(false); }
        });
        miniHeart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Biblio.Pista actual = MusicApp.this.core.actual();
                if (actual == null) return;
                // alternar returns the new state, true when the track is now saved, and that
                // chooses the toast. cambio then redraws the heart on the mini bar and on Grande
                // if it is open.
                boolean guardada = Biblio.alternar(MusicApp.this.activity, Biblio.FAV_MUSICA, actual);
                Toast.makeText(MusicApp.this.activity, guardada
                        ? "Agregada a Tus favoritos" : "Quitada de Tus favoritos",
                        Toast.LENGTH_SHORT).show();
                MusicApp.this.cambio();
            }
        });
        // Atrás nativo que respeta la pila: reproductor grande -> detalle -> pestaña
        dialogo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode, KeyEvent ev) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // On key-down the event is consumed only when the matching key-up will close
                // something. This keeps the dialog's own back handling from dismissing it early.
                // With nothing to close, both events pass through.
                if (ev.getAction() != KeyEvent.ACTION_UP) return grande != null || detalle != null || tab != 0;
                if (grande != null) { cerrarGrande(); return true; }
                if (detalle != null) { cerrarDetalle(); return true; }
                if (tab != 0) { mostrarTab(0); return true; }
                return false; // en Inicio: deja que se cierre
            }
        });
        // Al cerrar, las cargas pendientes quedan sin efecto
        dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                gen++;
                // Stops receiving MusicCore callbacks and cancels the polling loop. Playback
                // itself is left running in the core.
                MusicApp.this.core.dejar(MusicApp.this);
                Tube.UI.removeCallbacks(tick);
                // La música sigue sonando tras cerrar la ventana.
                if (MusicApp.this.core.sonando()) {
                    Toast.makeText(MusicApp.this.activity,
                            "La música sigue sonando. Abre Música para pausarla.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogo.setContentView(root);
        this.root = root;
    }

    /** Lanza el reproductor de música en su propia ventana. */
    static void abrir(Activity activity) {
        // The order matters: the dialog shows first, then the listener is registered so callbacks
        // find live views, then the home tab is built. cambio syncs the mini bar with whatever the
        // core is already playing, and tick starts the position polling.
        MusicApp app = new MusicApp(activity);
        app.dialogo.show();
        app.core.escuchar(app);
        app.mostrarTab(0);
        app.cambio();
        Tube.UI.post(app.tick);
    }

    // ---------- Estado del reproductor ----------

    @Override
    public void cambio() {
        // Called by MusicCore on every state change, and directly after local favourite changes.
        // With no current track the mini bar is hidden and nothing else in it is touched. Grande
        // is refreshed at the end whenever it is open.
        Biblio.Pista actual = core.actual();
        mini.setVisibility(actual == null ? View.GONE : View.VISIBLE);
        if (actual != null) {
            miniTit.setText(actual.titulo);
            miniArt.setText(core.preparando ? "Preparando…"
                    : (!core.estado.isEmpty() ? core.estado : actual.autor));
            // The old drawable is cleared before the new load starts, so the previous cover does
            // not stay visible while the new one loads.
            if (!actual.url.equals(miniUrl)) {
                miniUrl = actual.url;
                miniImg.setImageDrawable(null);
                Vista.cargar(activity, miniImg, actual.img, Vista.dp(activity, 42));
            }
            boolean fav = Biblio.contiene(activity, Biblio.FAV_MUSICA, actual);
            miniHeart.set(fav ? 9 : 8);
            miniHeart.tint(fav ? VERDE : 0xFFFFFFFF);
            // The icon that shows the pause state is chosen both while playing and while the core
            // is preparing, so a tap during preparation reads as pausing rather than starting
            // again.
            miniPlay.set(core.sonando() || core.preparando ? 2 : 1);
        }
        if (grande != null) grande.refrescar();
    }

    private void actualizarProgreso() {
        long total = core.duracion(), pos = core.posicion();
        View pista = (View) miniProg.getParent();
        if (pista != null && pista.getWidth() > 0) {
            // Width is the track width scaled by position over duration, computed in long
            // arithmetic. Example: a 300 px track at 60,000 ms of 240,000 ms gives 300 * 60000 /
            // 240000 = 75 px. An unknown duration (0 or less) gives 0. The layout is only
            // requested when the width actually changed.
            int ancho = total > 0 ? (int) (pista.getWidth() * pos / total) : 0;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) miniProg.getLayoutParams();
            if (lp.width != ancho) { lp.width = ancho; miniProg.setLayoutParams(lp); }
        }
        if (grande != null) grande.progreso();
    }

    // ---------- Pestañas ----------

    private void mostrarTab(int i) {
        // Switching tabs bumps gen so loads started for the previous tab are discarded. It forgets
        // any detail panel and empties contenido, then builds the new tab from fresh data. Passing
        // the current tab rebuilds it in place, which callers use to refresh counts.
        tab = i;
        gen++;
        detalle = null;
        contenido.removeAllViews();
        // El item activo se resalta y crece.
        for (int j = 0; j < nav.getChildCount(); j++) {
            // Child 0 is the icon and child 1 the label, as laid out in the constructor. The
            // active item animates to full opacity and 110% scale; the others fade to 55%.
            LinearLayout item = (LinearLayout) nav.getChildAt(j);
            boolean activo = j == i;
            item.animate()
                    .alpha(activo ? 1f : 0.55f)
                    .scaleX(activo ? 1.10f : 1f).scaleY(activo ? 1.10f : 1f)
                    .setInterpolator(new OvershootInterpolator(2.5f))
                    .setDuration(260).start();
            ((TextView) item.getChildAt(1)).setShadowLayer(
                    activo ? Vista.dp(activity, 8) : 0, 0, 0,
                    activo ? NAV_COLORES[j][0] : 0);
            // Microrrebote del icono al activarse
            View ic = item.getChildAt(0);
            // The icon offset is reset on every item first, so an icon lifted earlier drops back
            // when its tab loses focus.
            ic.setTranslationY(0f);
            if (activo) ic.animate().translationY(-Vista.dp(activity, 3))
                    .setDuration(160).withEndAction(new Runnable() {
                        @Override public void run() { }
                    }).start();
        }
        // Each call builds a new view tree, so lists and counts on the tab always reflect the
        // stored data at the moment of switching.
        View v;
        if (i == 0) v = inicio();
        else if (i == 1) v = buscar();
        else v = biblioteca();
        contenido.addView(v);
        // Cada pestaña aparece con su propio deslizamiento, no un corte seco.
        v.setAlpha(0f);
        v.setTranslationY(Vista.dp(activity, 12));
        v.animate().alpha(1f).translationY(0).setDuration(220).start();
    }

    /**
     * Wraps a tab column in a vertical scroller with the shared page padding. fillViewport makes
     * short pages still stretch to the full height.
     */
    private ScrollView pagina(LinearLayout contenidoScroll) {
        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(true);
        contenidoScroll.setPadding(Vista.dp(activity, 16), Vista.dp(activity, 18),
                Vista.dp(activity, 16), Vista.dp(activity, 24));
        sv.addView(contenidoScroll);
        return sv;
    }

    private String saludo() {
        // Splits the day by hour of day: 0 to 11 gives the morning greeting, 12 to 19 the
        // afternoon one, 20 to 23 the evening one. Example: 19:59 has hour 19 and gives the
        // afternoon greeting.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "Buenos días";
        if (h < 20) return "Buenas tardes";
        return "Buenas noches";
    }

    // ---------- Inicio ----------

    private View inicio() {
        // Builds the home page: a header with greeting, refresh link, a fake search box and two
        // shortcut tiles, then a body of horizontal rows and the genre grid. Unlike other tabs it
        // wraps its own ScrollView instead of using pagina, because the header gradient must reach
        // the screen edges without the page padding.
        LinearLayout col = Vista.columna(activity);

        // Cabecera con degradado arriba
        LinearLayout cab = Vista.columna(activity);
        cab.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1F4430, 0xFF173123, BG}));
        cab.setPadding(Vista.dp(activity, 16), Vista.dp(activity, 22),
                Vista.dp(activity, 16), Vista.dp(activity, 4));
        cab.addView(Vista.texto(activity, saludo(), 27, 0xFFFFFFFF, true));
        TextView sub = Vista.texto(activity, "TV en Directo Música", 13, GRIS, false);
        sub.setPadding(0, Vista.dp(activity, 6), 0, Vista.dp(activity, 14));
        cab.addView(sub);

        // Acceso a la recarga de Música, siempre a mano bajo el saludo.
        LinearLayout actualizar = Vista.fila(activity);
        actualizar.setPadding(Vista.dp(activity, 12), Vista.dp(activity, 8),
                Vista.dp(activity, 14), Vista.dp(activity, 8));
        actualizar.setBackground(Vista.fondo(0x33000000, 18, activity));
        actualizar.addView(new Ico(activity, 5, VERDE),
                new LinearLayout.LayoutParams(Vista.dp(activity, 20), Vista.dp(activity, 20)));
        TextView actTx = Vista.texto(activity, "¿No suena? Actualizar música",
                13, 0xFFFFFFFF, true);
        actTx.setPadding(Vista.dp(activity, 8), 0, 0, 0);
        actualizar.addView(actTx);
        actualizar.setClickable(true);
        presionar(actualizar);
        actualizar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the cache in Tube and then starts its update check. What either does is
                // left to Tube.
                Tube.limpiarCache();
                Tube.buscarActualizacion(activity);
            }
        });
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        alp.bottomMargin = Vista.dp(activity, 14);
        cab.addView(actualizar, alp);

        // Caja de búsqueda (al tocarla te lleva a la pestaña Buscar)
        View caja = barraBusqueda(false);
        presionar(caja);
        caja.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // mostrarTab(1) rebuilds the search tab and sets buscarTxt, so the focus and
                // keyboard request here act on the new field.
                mostrarTab(1);
                if (buscarTxt != null) { buscarTxt.requestFocus(); teclado(true); }
            }
        });
        cab.addView(caja);

        // Dos mosaicos fijos arriba: tus favoritos y lo descargado en el teléfono.
        LinearLayout mosaicos = Vista.fila(activity);
        mosaicos.setPadding(0, Vista.dp(activity, 12), 0, 0);
        View cFav = mosaico("Tus favoritos", 9, new int[]{0xFF4527A0, 0xFF8E9EEF});
        View cDesc = mosaico("En tu teléfono", 32, new int[]{0xFF1E8C6E, 0xFF4DB6AC});
        LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(0, Vista.dp(activity, 56), 1);
        favLp.rightMargin = Vista.dp(activity, 5);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(0, Vista.dp(activity, 56), 1);
        descLp.leftMargin = Vista.dp(activity, 5);
        mosaicos.addView(cFav, favLp);
        mosaicos.addView(cDesc, descLp);
        cab.addView(mosaicos);
        cFav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrirLista("Tus favoritos", Biblio.lista(activity, Biblio.FAV_MUSICA), null);
            }
        });
        cDesc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrirLista("En tu teléfono", Descargas.lista(activity, "audio"), null);
            }
        });

        col.addView(cab);

        // Cuerpo
        LinearLayout body = Vista.columna(activity);
        body.setPadding(Vista.dp(activity, 16), 0, Vista.dp(activity, 16), Vista.dp(activity, 24));
        // Both lists are read once per build. The remote row only appears when both are empty, so
        // a user with history or favourites never waits on a network load here.
        List<Biblio.Pista> rec = Biblio.lista(activity, Biblio.REC_MUSICA);
        if (!rec.isEmpty())
            body.addView(filaCuadrados("Escuchado recientemente", rec, "Recientes"));
        List<Biblio.Pista> fav = Biblio.lista(activity, Biblio.FAV_MUSICA);
        if (!fav.isEmpty())
            body.addView(filaCuadrados("Tus favoritos", fav, "Tus favoritos"));
        // Passes the current gen, which mostrarTab has already bumped before calling inicio, so
        // the row only fills if the user is still on this tab when results arrive.
        if (rec.isEmpty() && fav.isEmpty())
            body.addView(filaRemota(gen, "Éxitos del momento", "éxitos 2026"));
        generos(body);
        col.addView(body);

        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(true);
        sv.addView(col);
        return sv;
    }

    /** Efecto de presión tipo botón (escala al tocar). */
    private void presionar(final View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN)
                    view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
                else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                    view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                // Returning false leaves the event unconsumed, so the view's click and long-click
                // listeners still fire after the scale animation.
                return false;
            }
        });
    }

    /** Animación de carga: círculo verde con una nota y arcos que giran alrededor. */
    private View cargador() {
        // Fixed at 110 dp square, centred horizontally with a top margin. It is meant to be placed
        // in a vertical LinearLayout, since it uses LinearLayout params.
        Cargador c = new Cargador(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Vista.dp(activity, 110), Vista.dp(activity, 110));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Vista.dp(activity, 60);
        c.setLayoutParams(lp);
        return c;
    }

    private View mosaico(String texto, int icono, int[] colores) {
        LinearLayout fila = Vista.fila(activity);
        fila.setBackground(Vista.fondo(CARD, 6, activity));
        FrameLayout arte = new FrameLayout(activity);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colores);
        // GradientDrawable takes radius pairs per corner in the order top-left, top-right,
        // bottom-right, bottom-left. Only the left corners are rounded, matching the 6 dp rounded
        // card behind them.
        gd.setCornerRadii(new float[]{Vista.dp(activity, 6), Vista.dp(activity, 6),
                0, 0, 0, 0, Vista.dp(activity, 6), Vista.dp(activity, 6)});
        arte.setBackground(gd);
        arte.addView(new Ico(activity, icono, 0xFFFFFFFF),
                Vista.marco(Vista.dp(activity, 26), Vista.dp(activity, 26), Gravity.CENTER));
        fila.addView(arte, new LinearLayout.LayoutParams(Vista.dp(activity, 56), MATCH_PARENT));
        TextView t = Vista.unaLinea(Vista.texto(activity, texto, 13, 0xFFFFFFFF, true));
        t.setPadding(Vista.dp(activity, 10), 0, Vista.dp(activity, 6), 0);
        fila.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        fila.setClickable(true);
        return fila;
    }

    private View titulo(String t) {
        TextView tv = Vista.texto(activity, t, 20, 0xFFFFFFFF, true);
        tv.setPadding(0, Vista.dp(activity, 24), 0, Vista.dp(activity, 12));
        return tv;
    }

    private View filaCuadrados(String t, final List<Biblio.Pista> lista, final String origen) {
        LinearLayout wrap = Vista.columna(activity);
        wrap.addView(titulo(t));
        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout fila = Vista.fila(activity);
        fila.setGravity(Gravity.TOP);
        // At most the first 20 tracks are shown in a row. Each square still receives the whole
        // list, so tapping one queues the full list from that index.
        for (int i = 0; i < lista.size() && i < 20; i++) {
            final int idx = i;
            fila.addView(cuadrado(lista, idx, origen));
        }
        hs.addView(fila);
        wrap.addView(hs);
        return wrap;
    }

    private View cuadrado(final List<Biblio.Pista> lista, final int idx, final String origen) {
        Biblio.Pista p = lista.get(idx);
        // The square side is 128 dp. The column width is fixed to it, so a long title is cut to
        // one line instead of widening the card.
        int tam = Vista.dp(activity, 128);
        // Arriba la imagen, abajo título y autor a ANCHO COMPLETO. La imagen
        // no puede achicar el texto: por eso va separada en filas.
        LinearLayout col = Vista.columna(activity);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(tam, WRAP_CONTENT);
        cp.rightMargin = Vista.dp(activity, 12);
        col.setLayoutParams(cp);

        ImageView img = Vista.imagen(activity, 4, 0xFF282828);
        col.addView(img, new LinearLayout.LayoutParams(tam, tam));
        // The cover url is rewritten to the larger size by grande(String) before loading.
        Vista.cargar(activity, img, grande(p.img), tam);

        TextView tit = Vista.unaLinea(Vista.texto(activity, p.titulo, 13, 0xFFFFFFFF, true));
        tit.setPadding(0, Vista.dp(activity, 8), 0, Vista.dp(activity, 3));
        col.addView(tit);
        col.addView(Vista.unaLinea(Vista.texto(activity, p.autor, 12, GRIS, false)));

        col.setOnClickListener(new View.OnClickListener() {
            // Plays the whole list from this index. origen is the label that Grande later shows as
            // the source of playback.
            @Override public void onClick(View v) { core.tocar(lista, idx, origen); }
        });
        col.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                menuCancion(lista.get(idx), null); return true;
            }
        });
        return col;
    }

    /**
     * Shows three placeholder squares, then searches on Tube.IO. Errors from the search are
     * swallowed, so the worker thread always reaches the post back. The UI side only distinguishes
     * an empty list, which shows a hint to refresh, from a filled one.
     */
    private View filaRemota(final int g, final String t, final String consulta) {
        LinearLayout wrap = Vista.columna(activity);
        wrap.addView(titulo(t));
        final LinearLayout fila = Vista.fila(activity);
        // 3 esqueletos mientras carga
        for (int i = 0; i < 3; i++) {
            View sk = new View(activity);
            sk.setBackground(Vista.fondo(0xFF1E1E1E, 4, activity));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Vista.dp(activity, 128), Vista.dp(activity, 128));
            lp.rightMargin = Vista.dp(activity, 12);
            fila.addView(sk, lp);
        }
        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(fila);
        wrap.addView(hs);
        Tube.IO.execute(new Runnable() {
            @Override public void run() {
                List<StreamInfoItem> encontrados = null;
                try { encontrados = Tube.buscar(consulta, true); }
                catch (Throwable e) { }
                final List<Biblio.Pista> lista = Biblio.Pista.de(encontrados);
                Tube.UI.post(new Runnable() {
                    @Override public void run() {
                        // Dropped if gen has moved on, for example after a tab change or the
                        // dialog closing, because the row may no longer be on screen.
                        if (g != gen) return;
                        fila.removeAllViews();
                        if (lista.isEmpty()) {
                            fila.addView(Vista.texto(activity,
                                    "No se pudo cargar. Toca «¿No suena? Actualizar música».",
                                    13, GRIS, false));
                            return;
                        }
                        for (int i = 0; i < lista.size(); i++)
                            fila.addView(cuadrado(lista, i, t));
                    }
                });
            }
        });
        return wrap;
    }

    // ---------- Buscar ----------

    private View barraBusqueda(boolean conCampo) {
        // Builds either the real search field with its button (conCampo true) or a clickable
        // look-alike used on Inicio. Only the real variant assigns buscarTxt, and it does so on
        // each call.
        LinearLayout barra = Vista.fila(activity);
        barra.setPadding(Vista.dp(activity, 12), 0,
                conCampo ? Vista.dp(activity, 4) : Vista.dp(activity, 12), 0);
        barra.setBackground(Vista.fondo(0xFFFFFFFF, 6, activity));
        barra.addView(new Ico(activity, 4, BG),
                new LinearLayout.LayoutParams(Vista.dp(activity, 26), Vista.dp(activity, 26)));
        if (conCampo) {
            // Each call creates a new EditText and overwrites the field. Listeners are attached by
            // buscar afterwards, not here.
            buscarTxt = new EditText(activity);
            buscarTxt.setSingleLine(true);
            buscarTxt.setHint("Artistas o canciones");
            buscarTxt.setHintTextColor(0xFF777777);
            buscarTxt.setTextColor(BG);
            buscarTxt.setTextSize(15);
            buscarTxt.setBackground(null);
            buscarTxt.setImeOptions(3); // acción buscar del teclado
            buscarTxt.setPadding(Vista.dp(activity, 10), Vista.dp(activity, 12), 0, Vista.dp(activity, 12));
            barra.addView(buscarTxt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            // Botón BUSCAR verde, al lado del cuadro de texto
            TextView btn = Vista.texto(activity, "Buscar", 14, 0xFF000000, true);
            btn.setPadding(Vista.dp(activity, 16), Vista.dp(activity, 9),
                    Vista.dp(activity, 16), Vista.dp(activity, 9));
            btn.setBackground(Vista.fondo(0xFF1ED760, 20, activity));
            btn.setClickable(true);
            presionar(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Sends the same editor action the keyboard's search key sends, so the button
                    // and the key both go through the single listener set in buscar.
                    buscarTxt.onEditorAction(3);
                }
            });
            barra.addView(btn);
        } else {
            TextView hint = Vista.texto(activity, "¿Qué quieres escuchar?", 15, 0xFF555555, true);
            hint.setPadding(Vista.dp(activity, 10), Vista.dp(activity, 14), 0, Vista.dp(activity, 14));
            barra.addView(hint, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            barra.setClickable(true);
        }
        return barra;
    }

    private View buscar() {
        LinearLayout col = Vista.columna(activity);
        col.addView(Vista.texto(activity, "Buscar", 27, 0xFFFFFFFF, true));

        View barra = barraBusqueda(true);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.topMargin = Vista.dp(activity, 16);
        col.addView(barra, blp);

        final LinearLayout zona = Vista.columna(activity);
        col.addView(zona);
        explora(zona);

        buscarTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                // Blank or whitespace-only queries do nothing. The listener returns true in every
                // case, so the keyboard action is always treated as handled.
                String q = buscarTxt.getText().toString().trim();
                if (!q.isEmpty()) {
                    teclado(false);
                    resultados(zona, q);
                }
                return true;
            }
        });
        // Al borrar todo, vuelve a "Explora"
        buscarTxt.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // Clearing the field bumps gen so a search still in flight cannot replace the
                // Explora list once it returns.
                if (s.length() == 0) { gen++; zona.removeAllViews(); explora(zona); }
            }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
        });
        return pagina(col);
    }

    private void explora(LinearLayout col) {
        col.addView(titulo("Explora"));
        // Each tile captures its own table row, so the click opens that genre's remote list with
        // its colour.
        for (final String[] g : GENEROS) {
            TextView t = Vista.texto(activity, g[0], 15, 0xFFFFFFFF, true);
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setPadding(Vista.dp(activity, 14), 0, Vista.dp(activity, 14), 0);
            t.setBackground(Vista.fondo(Color.parseColor(g[2]), 6, activity));
            t.setClickable(true);
            presionar(t);
            t.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The colour string is parsed again here so the list header gradient matches
                    // the tile.
                    abrirListaRemota(g[0], g[1] + " 2026", Color.parseColor(g[2]));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Vista.dp(activity, 48));
            lp.bottomMargin = Vista.dp(activity, 8);
            col.addView(t, lp);
        }
    }

    /** Explorar géneros, dentro de la página de Inicio. */
    private void generos(LinearLayout body) {
        body.addView(titulo("Explorar géneros"));
        // The 42 dp is the 16 dp body padding on each side plus the 10 dp gap between cells.
        // Example: if Vista.dp(activity, 42) is 126 on a 1080 px wide screen, each cell is (1080 -
        // 126) / 2 = 477 px.
        int anchoCel = (Vista.anchoPantalla(activity) - Vista.dp(activity, 42)) / 2;
        for (int i = 0; i < GENEROS.length; i += 2) {
            LinearLayout fila = Vista.fila(activity);
            fila.addView(genero(GENEROS[i], anchoCel));
            fila.addView(Vista.espacio(activity, Vista.dp(activity, 10), 1));
            // The table is walked two rows at a time. With an odd count the last row holds a
            // single cell after the spacer.
            if (i + 1 < GENEROS.length)
                fila.addView(genero(GENEROS[i + 1], anchoCel));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = Vista.dp(activity, 10);
            body.addView(fila, lp);
        }
    }

    private View genero(final String[] g, int ancho) {
        FrameLayout celda = new FrameLayout(activity);
        celda.setLayoutParams(new LinearLayout.LayoutParams(ancho, Vista.dp(activity, 80)));
        celda.setBackground(Vista.fondo(Color.parseColor(g[2]), 6, activity));
        // Clips children to the rounded background, so the tilted note in the corner does not
        // spill past the rounded edge.
        celda.setClipToOutline(true);

        TextView nombre = Vista.texto(activity, g[0], 16, 0xFFFFFFFF, true);
        FrameLayout.LayoutParams nlp = Vista.marco(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        nlp.setMargins(Vista.dp(activity, 12), Vista.dp(activity, 12),
                Vista.dp(activity, 8), 0);
        celda.addView(nombre, nlp);

        // Icono tipo "portada de género": nota torcida en una esquina
        Ico nota = new Ico(activity, 23, 0x55FFFFFF);
        nota.setRotation(20f);
        FrameLayout.LayoutParams silp = Vista.marco(Vista.dp(activity, 44),
                Vista.dp(activity, 44), Gravity.BOTTOM | Gravity.END);
        silp.setMargins(0, 0, Vista.dp(activity, 6), Vista.dp(activity, 2));
        celda.addView(nota, silp);

        celda.setClickable(true);
        presionar(celda);
        celda.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrirListaRemota(g[0], g[1] + " 2026", Color.parseColor(g[2]));
            }
        });
        return celda;
    }

    private void resultados(final LinearLayout zona, final String q) {
        // Claims a new generation for this search. Example: with gen at 4 this search gets g = 5.
        // If the field is cleared before results arrive, gen becomes 6 and the posted results see
        // 5 != 6 and are dropped.
        final int g = ++gen;
        zona.removeAllViews();
        zona.addView(cargador());
        Tube.IO.execute(new Runnable() {
            @Override public void run() {
                List<StreamInfoItem> encontrados = null;
                try { encontrados = Tube.buscar(q, true); }
                catch (Throwable e) { }
                final List<Biblio.Pista> lista = Biblio.Pista.de(encontrados);
                final boolean fallo = encontrados == null;
                Tube.UI.post(new Runnable() {
                    @Override public void run() {
                        // Only the latest search may touch zona. Older ones return here without
                        // drawing.
                        if (g != gen) return;
                        zona.removeAllViews();
                        if (lista.isEmpty()) {
                            zona.addView(titulo(fallo ? "No se pudo cargar. Toca «¿No suena? Actualizar música»." : "Sin resultados"));
                            return;
                        }
                        final String origen = "Búsqueda: " + q;
                        // Botones de playlist: Reproducir y Aleatorio
                        final LinearLayout fila = Vista.fila(activity);
                        fila.setPadding(0, Vista.dp(activity, 16), 0, Vista.dp(activity, 8));
                        View bPlay = pastilla("Reproducir", 1, VERDE, 0xFF000000);
                        View bRand = pastilla("Aleatorio", 12, CARD, 0xFFFFFFFF);
                        fila.addView(bPlay);
                        fila.addView(Vista.espacio(activity, Vista.dp(activity, 10), 1));
                        fila.addView(bRand);
                        zona.addView(fila);
                        bPlay.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                core.aleatorio = false;
                                core.tocar(lista, 0, origen);
                            }
                        });
                        bRand.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                core.aleatorio = true;
                                // Math.random() is below 1, so the index lies in 0 to size - 1.
                                // Example: a size of 10 and a random value of 0.73 give index 7.
                                // The list is never empty here because the empty case returned
                                // above.
                                core.tocar(lista, (int) (Math.random() * lista.size()), origen);
                            }
                        });
                        for (int i = 0; i < lista.size(); i++) {
                            View fc = filaCancion(lista, i, origen, null);
                            fc.setAlpha(0f);
                            // The fade-in is staggered by 25 ms per row, capped at row 12, so
                            // every row has started within 300 ms however long the list is.
                            fc.animate().alpha(1f).setStartDelay(Math.min(i, 12) * 25L)
                                    .setDuration(180).start();
                            zona.addView(fc);
                        }
                    }
                });
            }
        });
    }

    // ---------- Biblioteca ----------

    private View biblioteca() {
        // Builds the library tab: three fixed entries for favourites, history and phone storage,
        // one entry per saved playlist, then a create button. The counts in the subtitles are read
        // when the tab is built, so mostrarTab(2) is how they are refreshed.
        LinearLayout col = Vista.columna(activity);

        LinearLayout cab = Vista.fila(activity);
        cab.addView(Vista.texto(activity, "Tu biblioteca", 27, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Ico plus = Vista.boton(activity, 19, 0xFFFFFFFF, 40);
        cab.addView(plus);
        col.addView(cab);
        TextView sub = Vista.texto(activity,
                "Tus favoritos, tus playlists y la música de tu teléfono", 13, GRIS, false);
        sub.setPadding(0, Vista.dp(activity, 6), 0, Vista.dp(activity, 14));
        col.addView(sub);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { crearPlaylist(null); }
        });

        // Elementos siempre presentes
        View favItem = itemBiblio("Tus favoritos",
                "Playlist · " + Biblio.lista(activity, Biblio.FAV_MUSICA).size() + " canciones",
                new int[]{0xFF4527A0, 0xFF8E9EEF}, 9);
        favItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrirLista("Tus favoritos", Biblio.lista(activity, Biblio.FAV_MUSICA), null);
            }
        });
        col.addView(favItem);
        View recItem = itemBiblio("Escuchado recientemente",
                Biblio.lista(activity, Biblio.REC_MUSICA).size() + " canciones",
                new int[]{0xFF3949AB, 0xFF5C6BC0}, 31);
        recItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrirLista("Escuchado recientemente",
                        Biblio.lista(activity, Biblio.REC_MUSICA), null);
            }
        });
        col.addView(recItem);
        View descItem = itemBiblio("En tu teléfono",
                "Música guardada en este equipo · sin internet",
                new int[]{0xFF1B8A3A, 0xFF4CAF50}, 32);
        descItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrirLista("En tu teléfono", Descargas.lista(activity, "audio"), null);
            }
        });
        col.addView(descItem);

        // Playlists guardadas
        Map<String, List<Biblio.Pista>> pls = Biblio.playlists(activity);
        for (final Map.Entry<String, List<Biblio.Pista>> e : pls.entrySet()) {
            View it = itemBiblio(e.getKey(),
                    "Playlist · " + e.getValue().size() + " canciones",
                    new int[]{0xFF424242, 0xFF616161}, 23);
            it.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The playlist is read again at click time rather than taken from the captured
                    // entry, so tracks added since the tab was built are included.
                    abrirLista(e.getKey(), Biblio.playlists(activity).get(e.getKey()), e.getKey());
                }
            });
            it.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    Vista.opciones(activity, e.getKey(), new String[]{"Borrar playlist"},
                            new Vista.Elegir() {
                                @Override public void en(int i) {
                                    // The option list has only one choice, so any selection
                                    // deletes. The tab is then rebuilt so the entry disappears.
                                    Biblio.borrarPlaylist(activity, e.getKey());
                                    mostrarTab(2);
                                }
                            });
                    return true;
                }
            });
            col.addView(it);
        }

        View crear = pastilla("Crear playlist", 19, CARD, 0xFFFFFFFF);
        crear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { crearPlaylist(null); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Vista.dp(activity, 18);
        col.addView(crear, lp);

        return pagina(col);
    }

    private View itemBiblio(String t, String sub, int[] colores, int icono) {
        LinearLayout f = Vista.fila(activity);
        f.setPadding(0, Vista.dp(activity, 8), 0, Vista.dp(activity, 8));
        FrameLayout caja = new FrameLayout(activity);
        caja.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, colores));
        caja.addView(new Ico(activity, icono, 0xFFFFFFFF),
                Vista.marco(Vista.dp(activity, 28), Vista.dp(activity, 28), Gravity.CENTER));
        f.addView(caja, new LinearLayout.LayoutParams(
                Vista.dp(activity, 60), Vista.dp(activity, 60)));
        LinearLayout txt = Vista.columna(activity);
        txt.setPadding(Vista.dp(activity, 12), 0, 0, 0);
        txt.addView(Vista.unaLinea(Vista.texto(activity, t, 15, 0xFFFFFFFF, true)));
        TextView s = Vista.unaLinea(Vista.texto(activity, sub, 12, GRIS, false));
        s.setPadding(0, Vista.dp(activity, 4), 0, 0);
        txt.addView(s);
        f.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        f.setClickable(true);
        return f;
    }

    /** Crea una playlist por nombre. Se puede llamar desde cualquier pestaña. */
    private void crearPlaylist(final Biblio.Pista cancion) {
        Vista.pedirTexto(activity, "Nueva playlist", "Nombre de la playlist",
                new Vista.Texto() {
                    @Override public void en(String nombre) {
                        // The playlist is created first so that adding the optional track has a
                        // target.
                        Biblio.crearPlaylist(activity, nombre);
                        if (cancion != null) {
                            Biblio.agregarAPlaylist(activity, nombre, cancion);
                            Toast.makeText(activity, "Agregada a «" + nombre + "»",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The library tab is only rebuilt when it is on screen with no panel over
                        // it. Rebuilding would otherwise clear an open panel or switch the user
                        // away from another tab.
                        if (tab == 2 && detalle == null) mostrarTab(2);
                    }
                });
    }

    /** Añade una canción a una playlist a elegir. */
    void agregarAPlaylist(final Biblio.Pista cancion) {
        // The names are copied into a list so the dialog's positions can be mapped back to names
        // after the choice.
        final List<String> nombres = new ArrayList<>(Biblio.playlists(activity).keySet());
        // Slot 0 is reserved for creating a new playlist, which shifts every name by one. Example:
        // with names A and B the options are new, A, B, and choosing position 2 picks
        // nombres.get(1), which is B.
        String[] opciones = new String[nombres.size() + 1];
        opciones[0] = "+ Nueva playlist";
        for (int i = 0; i < nombres.size(); i++) opciones[i + 1] = nombres.get(i);
        Vista.opciones(activity, "Agregar a playlist", opciones, new Vista.Elegir() {
            @Override public void en(int i) {
                if (i == 0) {
                    crearPlaylist(cancion);
                    return;
                }
                Biblio.agregarAPlaylist(activity, nombres.get(i - 1), cancion);
                Toast.makeText(activity, "Agregada a «" + nombres.get(i - 1) + "»",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * subLista must be set before cabeceraLista because the header reads it for its subtitle.
     */
    private void abrirListaRemota(final String titulo, final String consulta, int color) {
        subLista = "Mix de " + titulo;
        final LinearLayout cuerpo = cabeceraLista(titulo, color, null);
        // Taken after cabeceraLista has bumped gen, so this load belongs to the panel just opened.
        // Closing or replacing that panel bumps gen again and makes it stale.
        final int g = gen;
        cuerpo.addView(cargador());
        Tube.IO.execute(new Runnable() {
            @Override public void run() {
                List<StreamInfoItem> encontrados = null;
                try { encontrados = Tube.buscar(consulta, true); }
                catch (Throwable e) { }
                final List<Biblio.Pista> lista = Biblio.Pista.de(encontrados);
                Tube.UI.post(new Runnable() {
                    @Override public void run() {
                        // Both checks are needed. A changed gen means another panel, a tab change
                        // or closing took over, and a null detalle means no panel is showing at
                        // all.
                        if (g != gen || detalle == null) return;
                        cuerpo.removeAllViews();
                        if (lista.isEmpty()) {
                            cuentaTxt.setText("Sin canciones");
                            TextView vacio = Vista.texto(activity,
                                    "No se pudo cargar. Toca «¿No suena? Actualizar música».",
                                    14, GRIS, false);
                            vacio.setPadding(Vista.dp(activity, 4),
                                    Vista.dp(activity, 16), 0, 0);
                            cuerpo.addView(vacio);
                            return;
                        }
                        llenarLista(cuerpo, lista, titulo, null);
                    }
                });
            }
        });
    }

    private void abrirLista(String titulo, List<Biblio.Pista> lista, final String playlistNombre) {
        // Special lists are told apart by title when no playlist name is given. Example: "Tus
        // favoritos" contains "favoritos" and gets the favourites subtitle and colour, "En tu
        // teléfono" gets the storage ones, and anything else falls back to history.
        boolean esFav = playlistNombre == null && titulo.contains("favoritos");
        boolean esDesc = playlistNombre == null
                && (titulo.startsWith("Descargadas") || titulo.equals("En tu teléfono"));
        subLista = esFav ? "Tus canciones con corazón"
                : esDesc ? "Música guardada en este equipo"
                : (playlistNombre != null ? "Tu playlist" : "Tu historial");
        // The header colour follows the same choice: favourites, storage, or a neutral colour for
        // history and playlists.
        int color = esFav ? 0xFF4527A0 : (esDesc ? 0xFF1E8C6E : 0xFF5A5A5A);
        LinearLayout cuerpo = cabeceraLista(titulo, color, playlistNombre);
        if (lista == null || lista.isEmpty()) {
            cuentaTxt.setText("0 canciones");
            TextView vacio = Vista.texto(activity,
                    esDesc ? "Toca ⋮ en una canción y elige «Descargar»."
                            : "Aún no hay canciones aquí.", 14, GRIS, false);
            vacio.setPadding(Vista.dp(activity, 4), Vista.dp(activity, 16), 0, 0);
            cuerpo.addView(vacio);
            return;
        }
        llenarLista(cuerpo, lista, titulo, playlistNombre);
    }

    /** Cabecera de una lista: degradado, arte y textos; devuelve el cuerpo donde van las canciones. */
    private LinearLayout cabeceraLista(String titulo, int color, String playlistNombre) {
        gen++; // cualquier carga anterior deja de pintar sobre esta lista
        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(true);
        // Fondo con degradado del color de la lista
        LinearLayout outer = Vista.columna(activity);
        // The background fades from the list colour through a 55% blend with BG down to plain BG,
        // so the song rows below sit on the page colour.
        outer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, mezclar(color, BG, 0.55f), BG, BG}));
        outer.setPadding(Vista.dp(activity, 8), Vista.dp(activity, 14),
                Vista.dp(activity, 14), Vista.dp(activity, 24));

        LinearLayout cabecera = Vista.fila(activity);
        Ico atras = Vista.boton(activity, 3, 0xFFFFFFFF, 40);
        cabecera.addView(atras);
        // Arte: degradado del color de la lista con un icono centrado
        FrameLayout arte = new FrameLayout(activity);
        arte.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{mezclar(color, 0xFF000000, 0.25f), mezclar(color, 0xFF000000, 0.7f)}));
        arte.setElevation(Vista.dp(activity, 6));
        arte.addView(new Ico(activity, 23, 0xFFFFFFFF),
                Vista.marco(Vista.dp(activity, 40), Vista.dp(activity, 40), Gravity.CENTER));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                Vista.dp(activity, 88), Vista.dp(activity, 88));
        alp.leftMargin = Vista.dp(activity, 4);
        cabecera.addView(arte, alp);
        LinearLayout txt = Vista.columna(activity);
        txt.setPadding(Vista.dp(activity, 14), 0, 0, 0);
        txt.addView(Vista.lineas(Vista.texto(activity, titulo, 26, 0xFFFFFFFF, true), 2));
        TextView sub = Vista.unaLinea(Vista.texto(activity, subLista, 13, 0xFFE6E6E6, false));
        sub.setPadding(0, Vista.dp(activity, 6), 0, Vista.dp(activity, 4));
        txt.addView(sub);
        // Starts as a loading text. llenarLista or the empty branches of the callers replace it
        // with the count.
        cuentaTxt = Vista.texto(activity, "Cargando…", 12, 0xFFE6E6E6, true);
        txt.addView(cuentaTxt);
        cabecera.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        outer.addView(cabecera);
        final LinearLayout cuerpo = Vista.columna(activity);
        cuerpo.setPadding(Vista.dp(activity, 8), 0, 0, 0);
        outer.addView(cuerpo);
        sv.addView(outer);

        atras.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cerrarDetalle(); }
        });
        // Panel de detalle: se desliza desde la derecha sobre las pestañas
        if (detalle != null) contenido.removeView(detalle);
        // Only one panel exists at a time; any previous one was removed just above. The new panel
        // becomes the back-key target.
        detalle = sv;
        sv.setBackgroundColor(BG);
        contenido.addView(sv, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.TOP));
        // Starts one screen width to the right and slides to 0, so the panel enters over the
        // current tab.
        sv.setTranslationX(Vista.anchoPantalla(activity));
        sv.animate().translationX(0).setDuration(240)
                .setInterpolator(new DecelerateInterpolator()).start();
        return cuerpo;
    }

    /**
     * Blends each RGB channel linearly: f = 0 keeps desde and f = 1 gives hacia. Example: a red
     * channel of 200 blended toward 0 with f = 0.25 gives 200 * 0.75 = 150. Casting to int
     * truncates the result. Color.rgb returns an opaque colour, so the alpha of both inputs is
     * dropped.
     */
    static int mezclar(int desde, int hacia, float f) {
        return Color.rgb(
                (int) (Color.red(desde) * (1 - f) + Color.red(hacia) * f),
                (int) (Color.green(desde) * (1 - f) + Color.green(hacia) * f),
                (int) (Color.blue(desde) * (1 - f) + Color.blue(hacia) * f));
    }

    /**
     * A rounded button made of an icon and a label in the same colour on the given fill. It is
     * returned clickable without a handler; callers attach the click.
     */
    private View pastilla(String texto, int icono, int fondo, int color) {
        LinearLayout b = Vista.fila(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Vista.dp(activity, 18), Vista.dp(activity, 10),
                Vista.dp(activity, 20), Vista.dp(activity, 10));
        b.setBackground(Vista.fondo(fondo, 24, activity));
        b.addView(new Ico(activity, icono, color),
                new LinearLayout.LayoutParams(Vista.dp(activity, 20), Vista.dp(activity, 20)));
        TextView t = Vista.texto(activity, texto, 15, color, true);
        t.setPadding(Vista.dp(activity, 8), 0, 0, 0);
        b.addView(t);
        b.setClickable(true);
        return b;
    }

    /**
     * Writes the count into the newest header, adds play and shuffle buttons, then one row per
     * track. Callers only reach here with a non-empty list, which the random index below depends
     * on.
     */
    private void llenarLista(LinearLayout cuerpo, final List<Biblio.Pista> lista,
            final String nombre, final String playlistNombre) {
        cuentaTxt.setText(lista.size() + " canciones");
        // Botones Reproducir y Aleatorio
        final LinearLayout fila = Vista.fila(activity);
        fila.setPadding(0, Vista.dp(activity, 18), 0, Vista.dp(activity, 10));
        View bPlay = pastilla("Reproducir", 1, VERDE, 0xFF000000);
        View bRand = pastilla("Aleatorio", 12, 0x40000000, 0xFFFFFFFF);
        fila.addView(bPlay);
        fila.addView(Vista.espacio(activity, Vista.dp(activity, 10), 1));
        fila.addView(bRand);
        cuerpo.addView(fila);
        bPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                core.aleatorio = false;
                core.tocar(lista, 0, nombre);
            }
        });
        bRand.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                core.aleatorio = true;
                // Same index range as the search results: 0 to size - 1. Shuffle is switched on in
                // the core before playback starts, so the core's later choices use it.
                core.tocar(lista, (int) (Math.random() * lista.size()), nombre);
                Toast.makeText(activity, "Reproduciendo en modo aleatorio", Toast.LENGTH_SHORT).show();
            }
        });
        for (int i = 0; i < lista.size(); i++)
            cuerpo.addView(filaCancion(lista, i, nombre, playlistNombre));
    }

    private void cerrarDetalle() {
        // Las cargas pendientes dejan de pintar y el panel se desliza fuera.
        final View v = detalle;
        // detalle is cleared and gen bumped before the slide-out, so pending loads stop drawing
        // and a back press during the animation does not try to close it twice.
        detalle = null;
        gen++;
        if (v == null) return;
        v.animate().translationX(Vista.anchoPantalla(activity)).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        contenido.removeView(v);
                        // After the slide-out, tabs 0 and 2 are rebuilt so favourites, history and
                        // counts changed inside the panel show up. The check on detalle skips this
                        // if another panel opened during the animation.
                        if (detalle == null && (tab == 2 || tab == 0)) mostrarTab(tab);
                    }
                }).start();
    }

    private View filaCancion(final List<Biblio.Pista> lista, final int idx,
            final String origen, final String playlistNombre) {
        // One row per track. The row, heart and menu all work on this track, while a tap on the
        // row plays the whole list from idx.
        final Biblio.Pista p = lista.get(idx);
        LinearLayout f = Vista.fila(activity);
        f.setPadding(0, Vista.dp(activity, 7), 0, Vista.dp(activity, 7));
        ImageView img = Vista.imagen(activity, 3, 0xFF282828);
        f.addView(img, new LinearLayout.LayoutParams(
                Vista.dp(activity, 52), Vista.dp(activity, 52)));
        Vista.cargar(activity, img, p.img, Vista.dp(activity, 52));
        LinearLayout txt = Vista.columna(activity);
        txt.setPadding(Vista.dp(activity, 12), 0, Vista.dp(activity, 6), 0);
        Biblio.Pista actual = core.actual();
        // The playing track is matched by id(), and its title is coloured VERDE. This is decided
        // when the row is built and is not updated when playback moves on.
        boolean sonando = actual != null && actual.id().equals(p.id());
        txt.addView(Vista.unaLinea(Vista.texto(activity, p.titulo, 15,
                sonando ? VERDE : 0xFFFFFFFF, false)));
        // An empty duration string leaves out the separator, so the line shows just the author.
        String dur = Tube.tiempo(p.dur);
        TextView autorTx = Vista.unaLinea(Vista.texto(activity,
                p.autor + (dur.isEmpty() ? "" : "  ·  " + dur), 12, GRIS, false));
        autorTx.setPadding(0, Vista.dp(activity, 4), 0, 0);
        txt.addView(autorTx);
        f.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Corazón: se ilumina solo si la canción está en Tus favoritos
        final Ico corazon = Vista.boton(activity,
                Biblio.contiene(activity, Biblio.FAV_MUSICA, p) ? 9 : 8,
                Biblio.contiene(activity, Biblio.FAV_MUSICA, p) ? VERDE : GRIS, 38);
        Ico menu = Vista.boton(activity, 7, GRIS, 34);
        f.addView(corazon);
        f.addView(menu);
        f.setClickable(true);
        f.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { core.tocar(lista, idx, origen); }
        });
        corazon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean on = Biblio.alternar(activity, Biblio.FAV_MUSICA, p);
                corazon.set(on ? 9 : 8);
                corazon.tint(on ? VERDE : GRIS);
                cambio(); // por si se le dio corazón a la que está sonando
            }
        });
        menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { menuCancion(p, playlistNombre); }
        });
        return f;
    }

    private void menuCancion(final Biblio.Pista p, final String playlistNombre) {
        boolean fav = Biblio.contiene(activity, Biblio.FAV_MUSICA, p);
        // The option positions are fixed: 0 favourite, 1 playlist, 2 download or delete. The
        // fourth option, the removal that the final else handles, exists only when the row came
        // from a named playlist.
        List<String> ops = new ArrayList<>();
        ops.add(fav ? "Quitar de Tus favoritos" : "Agregar a Tus favoritos");
        ops.add("Agregar a playlist");
        ops.add(p.local.isEmpty() ? "Descargar" : "Borrar descarga");
        if (playlistNombre != null) ops.add("Quitar de esta playlist");
        Vista.opciones(activity, p.titulo, ops.toArray(new String[0]), new Vista.Elegir() {
            @Override public void en(int i) {
                // cambio follows the toggle so the mini bar and Grande show the new heart when
                // this is the current track.
                if (i == 0) { Biblio.alternar(activity, Biblio.FAV_MUSICA, p); cambio(); }
                else if (i == 1) agregarAPlaylist(p);
                else if (i == 2) {
                    if (p.local.isEmpty()) {
                        Descargas.elegir(activity, p, true);
                    } else {
                        // When the track already has a local copy, it is deleted. If a panel is
                        // open it is replaced with the storage list, showing the list without the
                        // deleted file.
                        Descargas.eliminar(activity, p);
                        Toast.makeText(activity, "Descarga borrada", Toast.LENGTH_SHORT).show();
                        // Con un panel abierto, muestra la lista de descargas actualizada
                        if (detalle != null)
                            abrirLista("En tu teléfono",
                                    Descargas.lista(activity, "audio"), null);
                    }
                }
                else {
                    // The playlist contents are read before the playlist is deleted and recreated.
                    // Then every track whose id differs is added back in the same order, so all
                    // copies of the chosen id are removed. The panel is then reopened with the
                    // result.
                    Map<String, List<Biblio.Pista>> pls = Biblio.playlists(activity);
                    Biblio.borrarPlaylist(activity, playlistNombre);
                    Biblio.crearPlaylist(activity, playlistNombre);
                    for (Biblio.Pista x : pls.get(playlistNombre))
                        if (!x.id().equals(p.id())) Biblio.agregarAPlaylist(activity, playlistNombre, x);
                    abrirLista(playlistNombre, Biblio.playlists(activity).get(playlistNombre), playlistNombre);
                }
            }
        });
    }

    // ---------- Teclado ----------

    private void teclado(boolean abrir) {
        // Any failure from the input method service is ignored, so showing or hiding the keyboard
        // never breaks a tap.
        try {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (buscarTxt == null) return;
            if (abrir) imm.showSoftInput(buscarTxt, 0);
            else imm.hideSoftInputFromWindow(buscarTxt.getWindowToken(), 0);
        } catch (Throwable ignorado) { }
    }

    // ---------- Reproductor grande ----------

    /** Abre el reproductor grande deslizándolo desde abajo. */
    private void abrirGrande(FrameLayout root) {
        // There is nothing to show without a current track. Grande is created fresh on each open
        // and placed over the whole content column.
        if (core.actual() == null) return;
        grande = new Grande();
        root.addView(grande.v, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.TOP));
        grande.refrescar();
        grande.v.setTranslationY(activity.getResources().getDisplayMetrics().heightPixels);
        grande.v.animate().translationY(0).setDuration(280)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    private void cerrarGrande() {
        if (grande == null) return;
        final View v = grande.v;
        // The field is cleared before the slide-out, so cambio and the tick stop updating the
        // panel and the back key moves on to the next layer. The view is removed from root only
        // when the animation ends.
        grande = null;
        v.animate().translationY(activity.getResources().getDisplayMetrics().heightPixels)
                .setDuration(240).setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override public void run() { root.removeView(v); }
                }).start();
    }

    /** Cola de reproducción: toca una para saltar a ella. */
    private void verCola() {
        // Copies the queue so the dialog positions stay tied to the list shown even if the core's
        // queue changes while the dialog is open. The entry at core.idx is marked as playing.
        final List<Biblio.Pista> cola = new ArrayList<>(core.cola);
        String[] titulos = new String[cola.size()];
        for (int i = 0; i < cola.size(); i++)
            titulos[i] = (i == core.idx ? "▶  " : "") + cola.get(i).titulo + " — " + cola.get(i).autor;
        Vista.opciones(activity, "Cola de reproducción", titulos, new Vista.Elegir() {
            // Choosing an entry plays the copied queue from that position while keeping the
            // current source label.
            @Override public void en(int i) { core.tocar(cola, i, core.origen); }
        });
    }

    /** Pide la carátula en tamaño 544x544. */
    static String grande(String img) {
        if (img == null) return "";
        // Replaces every "=w<digits>-h<digits>" part with a 544 by 544 size. Example: a url ending
        // in "=w120-h120" ends in "=w544-h544" afterwards. A url without that pattern is returned
        // unchanged, and null becomes an empty string.
        return img.replaceAll("=w\\d+-h\\d+", "=w544-h544");
    }

    private static String reloj(long ms) {
        // Converts to whole seconds, with negatives clamped to 0. Example: 3,725,000 ms is 3725 s
        // and gives "1:02:05"; 65,000 ms gives "1:05". Hours appear only from 3600 s up.
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Pantalla completa de reproducción. */
    private final class Grande {
        /**
         * Holds the full player's views. Built once per open; refrescar copies the core's state
         * into them and progreso updates the time and seek bar.
         */
        final LinearLayout v;
        final TextView origen, tit, art, pos, dur;
        final ImageView cover;
        final Ico heart, play, shuffle, repeat;
        final SeekBar seek;
        String url = "";
        /**
         * True while the user drags the seek bar. progreso returns early during that time so the
         * 500 ms tick does not snap the thumb back.
         */
        boolean arrastrando;

        Grande() {
            v = Vista.columna(activity);
            v.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF6B5A7E, 0xFF3A3046, BG}));
            v.setPadding(Vista.dp(activity, 20), Vista.dp(activity, 12),
                    Vista.dp(activity, 20), Vista.dp(activity, 20));
            // Makes the panel consume taps, so touches on empty areas do not reach the tabs
            // underneath.
            v.setClickable(true);

            LinearLayout cab = Vista.fila(activity);
            Ico abajo = Vista.boton(activity, 18, 0xFFFFFFFF, 40);
            cab.addView(abajo);
            LinearLayout origenCol = Vista.columna(activity);
            origenCol.setGravity(Gravity.CENTER_HORIZONTAL);
            origenCol.addView(Vista.texto(activity, "REPRODUCIENDO DESDE", 10, 0xFFDDDDDD, false));
            origen = Vista.unaLinea(Vista.texto(activity, "", 13, 0xFFFFFFFF, true));
            origen.setPadding(0, Vista.dp(activity, 3), 0, 0);
            origenCol.addView(origen);
            cab.addView(origenCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Ico puntos = Vista.boton(activity, 7, 0xFFFFFFFF, 40);
            cab.addView(puntos);
            v.addView(cab);

            // Carátula grande y centrada
            int tamImg = Math.min(Vista.anchoPantalla(activity) - Vista.dp(activity, 48),
                    Vista.dp(activity, 420));
            cover = Vista.imagen(activity, 6, CARD);
            // The cover side is the screen width minus 48 dp, capped at 420 dp, so it fits the 20
            // dp side padding on small screens without growing huge on wide ones.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(tamImg, tamImg);
            clp.gravity = Gravity.CENTER_HORIZONTAL;
            clp.topMargin = Vista.dp(activity, 28);
            clp.bottomMargin = Vista.dp(activity, 26);
            v.addView(cover, clp);

            // Título + corazón
            LinearLayout trow = Vista.fila(activity);
            LinearLayout tcol = Vista.columna(activity);
            tit = Vista.unaLinea(Vista.texto(activity, "", 22, 0xFFFFFFFF, true));
            art = Vista.unaLinea(Vista.texto(activity, "", 15, GRIS, false));
            art.setPadding(0, Vista.dp(activity, 6), 0, 0);
            tcol.addView(tit); tcol.addView(art);
            trow.addView(tcol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            heart = Vista.boton(activity, 8, 0xFFFFFFFF, 44);
            trow.addView(heart);
            v.addView(trow);

            // Barra de progreso
            seek = new SeekBar(activity);
            // Progress is kept in thousandths of the track, independent of its length in
            // milliseconds.
            seek.setMax(1000);
            seek.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
            seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            slp.topMargin = Vista.dp(activity, 18);
            v.addView(seek, slp);
            LinearLayout timeRow = Vista.fila(activity);
            timeRow.setPadding(Vista.dp(activity, 14), 0, Vista.dp(activity, 14), 0);
            pos = Vista.texto(activity, "0:00", 11, GRIS, false);
            dur = Vista.texto(activity, "0:00", 11, GRIS, false);
            timeRow.addView(pos, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            timeRow.addView(dur);
            v.addView(timeRow);

            // Controles: aleatorio, anterior, play, siguiente, repetir
            LinearLayout crow = Vista.fila(activity);
            crow.setGravity(Gravity.CENTER);
            shuffle = Vista.boton(activity, 12, 0xFFFFFFFF, 44);
            Ico prev = Vista.boton(activity, 11, 0xFFFFFFFF, 48);
            play = new Ico(activity, 2, 0xFF000000).circle(0xFFFFFFFF);
            Ico next = Vista.boton(activity, 10, 0xFFFFFFFF, 48);
            repeat = Vista.boton(activity, 13, 0xFFFFFFFF, 44);
            crow.addView(shuffle);
            crow.addView(Vista.espacio(activity, Vista.dp(activity, 14), 1));
            crow.addView(prev);
            LinearLayout.LayoutParams bplay = new LinearLayout.LayoutParams(
                    Vista.dp(activity, 70), Vista.dp(activity, 70));
            bplay.setMargins(Vista.dp(activity, 16), 0, Vista.dp(activity, 16), 0);
            crow.addView(play, bplay);
            crow.addView(next);
            crow.addView(Vista.espacio(activity, Vista.dp(activity, 14), 1));
            crow.addView(repeat);
            LinearLayout.LayoutParams crlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            crlp.topMargin = Vista.dp(activity, 12);
            v.addView(crow, crlp);

            // Botón "Agregar a playlist"
            LinearLayout addPls = Vista.fila(activity);
            addPls.setGravity(Gravity.CENTER);
            addPls.setPadding(Vista.dp(activity, 18), Vista.dp(activity, 10),
                    Vista.dp(activity, 18), Vista.dp(activity, 10));
            addPls.setBackground(Vista.fondo(0x33FFFFFF, 22, activity));
            addPls.addView(new Ico(activity, 19, 0xFFFFFFFF),
                    new LinearLayout.LayoutParams(Vista.dp(activity, 18), Vista.dp(activity, 18)));
            TextView appTxt = Vista.texto(activity, "Agregar a playlist", 14, 0xFFFFFFFF, true);
            appTxt.setPadding(Vista.dp(activity, 6), 0, 0, 0);
            addPls.addView(appTxt);
            LinearLayout.LayoutParams aplp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            aplp.gravity = Gravity.CENTER_HORIZONTAL;
            aplp.topMargin = Vista.dp(activity, 18);
            v.addView(addPls, aplp);

            abajo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) { cerrarGrande(); }
            });
            puntos.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    final Biblio.Pista actual = core.actual();
                    if (actual == null) return;
                    Vista.opciones(activity, actual.titulo,
                            new String[]{"Agregar a playlist", "Descargar", "Ver la cola", "Detener música"},
                            new Vista.Elegir() {
                                @Override public void en(int i) {
                                    if (i == 0) agregarAPlaylist(core.actual());
                                    else if (i == 1) {
                                        Biblio.Pista m = core.actual();
                                        if (m != null && m.local.isEmpty())
                                            Descargas.elegir(activity, m, true);
                                        else Toast.makeText(activity,
                                                "Esta canción ya está descargada.", Toast.LENGTH_SHORT).show();
                                    }
                                    else if (i == 2) verCola();
                                    else { core.detener(); cerrarGrande(); }
                                }
                            });
                }
            });
            heart.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    Biblio.Pista actual = core.actual();
                    if (actual == null) return;
                    Biblio.alternar(activity, Biblio.FAV_MUSICA, actual);
                    cambio();
                }
            });
            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) { core.alternarPausa(); }
            });
            prev.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) { core.anterior(); }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) { core.siguiente(false); }
            });
            shuffle.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    core.aleatorio = !core.aleatorio;
                    refrescar();
                }
            });
            repeat.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    // Cycles through 0, 1 and 2 and wraps back to 0. refrescar turns these into a
                    // white tint for 0, VERDE for 1 and 2, and a separate icon for 2.
                    core.repetir = (core.repetir + 1) % 3;
                    refrescar();
                }
            });
            addPls.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    Biblio.Pista actual = core.actual();
                    if (actual != null) agregarAPlaylist(actual);
                }
            });
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean f) {
                    // Only drags by the user change the time label, and seeking waits for release.
                    // Example: at progress 500 of a 180,000 ms track the label shows 180000 * 500
                    // / 1000 = 90,000 ms, which is "1:30".
                    if (f && core.duracion() > 0)
                        pos.setText(reloj(core.duracion() * p / 1000));
                }
                @Override public void onStartTrackingTouch(SeekBar s) { arrastrando = true; }
                @Override public void onStopTrackingTouch(SeekBar s) {
                    arrastrando = false;
                    // Releasing seeks to the same fraction of the duration used by the label.
                    // Nothing happens while the duration is unknown.
                    if (core.duracion() > 0)
                        core.irA(core.duracion() * s.getProgress() / 1000);
                }
            });
        }

        void refrescar() {
            Biblio.Pista actual = core.actual();
            // If the core no longer has a track, the panel closes itself instead of showing stale
            // data.
            if (actual == null) { cerrarGrande(); return; }
            origen.setText(core.origen.isEmpty() ? "Música" : core.origen);
            tit.setText(actual.titulo);
            art.setText(core.preparando ? "Preparando…"
                    : (!core.estado.isEmpty() ? core.estado : actual.autor));
            // As with the mini bar, the cover is only reloaded when the track url changes, and the
            // old image is cleared first.
            if (!actual.url.equals(url)) {
                url = actual.url;
                cover.setImageDrawable(null);
                Vista.cargar(activity, cover, grande(actual.img), Vista.dp(activity, 360));
            }
            boolean fav = Biblio.contiene(activity, Biblio.FAV_MUSICA, actual);
            heart.set(fav ? 9 : 8);
            heart.tint(fav ? VERDE : 0xFFFFFFFF);
            // The same icon rule as the mini bar: while playing or preparing, the icon for the
            // pause state is shown.
            play.set(core.sonando() || core.preparando ? 2 : 1);
            shuffle.tint(core.aleatorio ? VERDE : 0xFFFFFFFF);
            repeat.set(core.repetir == MusicCore.REPETIR_UNA ? 27 : 13);
            repeat.tint(core.repetir == MusicCore.REPETIR_NO ? 0xFFFFFFFF : VERDE);
            progreso();
        }

        void progreso() {
            // Skipped while dragging so the user's thumb position is not overwritten.
            if (arrastrando) return;
            long total = core.duracion(), p = core.posicion();
            pos.setText(reloj(p));
            dur.setText(total > 0 ? reloj(total) : "0:00");
            // Position in thousandths of the duration. Example: 45,000 ms of 180,000 ms gives
            // 45000 * 1000 / 180000 = 250. An unknown duration leaves the bar at 0.
            seek.setProgress(total > 0 ? (int) (p * 1000 / total) : 0);
        }
    }

    /** Animación de carga: círculo verde con una nota y dos arcos girando alrededor. */
    static final class Cargador extends View {
        /**
         * Draws everything in onDraw relative to the smaller side of the view, so it scales to any
         * size. It animates itself by requesting a new frame on every draw.
         */
        private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Ico nota = null;
        private float ang;

        Cargador(Context ctx) { super(ctx); }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float tam = Math.min(w, h);
            float cx = w / 2f, cy = h / 2f;
            // The filled disc radius is 30% of the smaller side. Example: a view 330 px square
            // gives r = 99, while the outer ring sits at 42% (138.6 px) with a stroke of 4.5%
            // (about 14.9 px).
            float r = tam * 0.30f;

            // Círculo verde de fondo
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(0xFF1ED760);
            c.drawCircle(cx, cy, r, pincel);

            // Nota musical centrada en tono muy oscuro
            pincel.setColor(0xFF0F2A1C);
            // Every part of the note is measured in twelfths of the disc radius, so the note keeps
            // its shape at any size.
            float u = r / 12f; // unidad de la nota
            c.drawCircle(cx - 3 * u, cy + 4.5f * u, 2.6f * u, pincel);     // cabeza izquierda
            c.drawCircle(cx + 4 * u, cy + 3 * u, 2.6f * u, pincel);        // cabeza derecha
            c.drawRect(cx - 1.2f * u, cy - 6 * u, cx + 0.2f * u, cy + 4.5f * u, pincel); // plica izq
            c.drawRect(cx + 5.6f * u, cy - 7.5f * u, cx + 7f * u, cy + 3 * u, pincel);   // plica der
            c.drawRect(cx - 1.2f * u, cy - 7.5f * u, cx + 7f * u, cy - 5.2f * u, pincel); // barra

            // Anillo tenue y dos arcos que giran alrededor del centro
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeCap(Paint.Cap.ROUND);
            pincel.setStrokeWidth(tam * 0.045f);
            // The faint full circle is drawn first, then two arcs of 110 and 50 degrees set half a
            // turn apart, both starting from the current angle.
            float ringRadius = tam * 0.42f;
            rect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
            pincel.setColor(0x331ED760);
            c.drawArc(rect, 0, 360, false, pincel);
            pincel.setColor(0xFF1ED760);
            c.drawArc(rect, ang, 110, false, pincel);
            c.drawArc(rect, ang + 180, 50, false, pincel);
            // Each frame moves the arcs 7 degrees and wraps at 360. One full turn therefore takes
            // about 51 frames, and postInvalidateOnAnimation keeps frames coming while the view is
            // drawn.
            ang = (ang + 7f) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
