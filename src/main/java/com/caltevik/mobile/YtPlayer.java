/*
 * Builds a full-screen video player in a dialog over the activity, plays a queue of Biblio.Pista
 * entries with one ExoPlayer, and offers an exit panel that suggests queued and related videos.
 * abrir copies the list and runs the constructor, which builds the views, wires every listener,
 * forces landscape and calls cargar on the chosen index. cargar plays a local file directly, or
 * fetches StreamInfo on Tube.IO and then, back on Tube.UI, stores it in info, refills relacionados
 * and calls reproducirFuente, which asks fuente() to pick HLS, merged video and audio, or a muxed
 * stream according to altura. The tick and ocultar runnables on Tube.UI refresh the clock and hide
 * the controls. Dismissing the dialog sets cerrado, cancels both runnables, releases the player
 * and restores the saved orientation.
 */
package com.caltevik.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Reproductor de video a pantalla completa con cola, videos relacionados
 * y panel "Seguir viendo".
 */
final class YtPlayer {

    /**
     * Opaque accent colour shared by the spinner, seek bar, top buttons, the "now" badge and the
     * highlighted card border.
     */
    private static final int ROJO = 0xFFE50914;

    private final Activity actividad;
    private final Dialog dialogo;
    /**
     * Requested orientation captured before landscape is forced; the dismiss listener puts it
     * back.
     */
    private final int oldOrientation; 
    private final FrameLayout root;
    private final FrameLayout frame;
    private final SurfaceView surface;
    /**
     * One player serves every queue item: cargar stops it and sets a new source instead of
     * building another, and only the dismiss listener releases it.
     */
    private final ExoPlayer player;

    /**
     * Set only on dismiss; tick and the results posted by cargar check it so nothing touches the
     * released player.
     */
    private boolean cerrado;
    /**
     * Position in cola of the item on screen; cargar's background result compares against it to
     * drop answers for an item the user has already left.
     */
    private int idx;

    // ---- modo del reproductor ----
    private final List<Biblio.Pista> cola;
    /**
     * Read by fuente(): 0 asks for adaptive HLS, a positive value caps the height in pixels, and
     * -1 means direct streams capped at 720. cargar resets it to 0, and the first playback error
     * sets it to -1.
     */
    private int altura = 0; // 0 = auto

    // Capa "Seguir viendo" (al pulsar atrás)
   private FrameLayout salida;

    // Videos relacionados del video actual.
    private final List<Biblio.Pista> relacionados = new ArrayList<>();

    // ---- controles ----
    private final FrameLayout controls;
    private final Ico play;
    private final TextView titulo;
    private final TextView tiempos;
    private final TextView calidadTxt;
    /**
     * Progress is kept as per-mille of the duration (max 1000), so positions convert as pos * 1000
     * / dur and back.
     */
    private final SeekBar seek;
    private final ProgressBar spin;
    private final TextView error;
    /**
     * True while the finger is on the seek bar; tick then stops overwriting the bar and label, and
     * ocultar leaves the controls up.
     */
    private boolean arrastrando;

    /**
     * StreamInfo of the current remote item; it stays null while loading and for local files,
     * which makes reproducirFuente and menuCalidad return without acting.
     */
    private StreamInfo info;
    /**
     * cargar puts it back to 0, so each item gets exactly one fallback attempt.
     */
    private int intento; // 1 = ya se reintentó con fuente directa

    /**
     * Hides the controls only while video is playing and no drag is in progress, so a paused video
     * keeps them visible; programarOcultar schedules it.
     */
    private final Runnable ocultar = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying() && !arrastrando) controls.setVisibility(View.GONE);
        }
    };

    /**
     * Re-posts itself every 500 ms on Tube.UI from the constructor until cerrado. Example: pos
     * 90000 and dur 360000 show "01:30  ·  06:00" and set progress 250.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cerrado) return;
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            if (!arrastrando) {
                tiempos.setText(reloj(pos) + "  ·  " + (dur > 0 ? reloj(dur) : "--:--"));
                // The dur > 0 guard avoids dividing by an unknown duration, such as before
                // preparation, leaving the bar where it is.
                if (dur > 0) seek.setProgress((int) (pos * 1000 / dur));
            }
            Tube.UI.postDelayed(this, 500);
        }
    };

    /**
     * Builds the whole interface, shows the dialog and starts the first load; it is reached only
     * through abrir, which guarantees a non-empty queue.
     */
    private YtPlayer(Activity actividad, List<Biblio.Pista> cola, int indice) {
        this.actividad = actividad;
        this.cola = cola;
        // Clamps the start index into the queue: index 7 on a 3-item queue becomes 2, and -1
        // becomes 0.
        idx = Math.max(0, Math.min(indice, this.cola.size() - 1));
        // Read before the landscape request further down, so the value saved is the activity's
        // own.
        oldOrientation = actividad.getRequestedOrientation();
        dialogo = Vista.pantallaCompleta(actividad, Color.BLACK);

        root = new FrameLayout(actividad);
        root.setBackgroundColor(Color.BLACK);

        frame = new FrameLayout(actividad);
        surface = new SurfaceView(actividad);
        // The surface lives inside frame so ajustar can resize frame to the video's aspect while
        // root keeps the full screen.
        frame.addView(surface, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        root.addView(frame, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        spin = new ProgressBar(actividad);
        spin.setIndeterminateTintList(ColorStateList.valueOf(ROJO));
        root.addView(spin, Vista.marco(Vista.dp(actividad, 52), Vista.dp(actividad, 52), Gravity.CENTER));

        // Hidden until loading or playback fails; cargar hides it again for each new item.
        error = Vista.texto(actividad, "", 15, Color.WHITE, false);
        error.setGravity(Gravity.CENTER);
        error.setPadding(Vista.dp(actividad, 40), 0, Vista.dp(actividad, 40), 0);
        error.setVisibility(View.GONE);
        root.addView(error, Vista.marco(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        // ---------- controles ----------
        controls = new FrameLayout(actividad);
        // Translucent scrim behind all controls, which cover the whole screen when visible.
        controls.setBackgroundColor(0x55000000);

        LinearLayout top = Vista.fila(actividad);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x00000000}));
        top.setPadding(Vista.dp(actividad, 8), Vista.dp(actividad, 10),
                Vista.dp(actividad, 12), Vista.dp(actividad, 18));
        // Its click opens the exit panel rather than closing, matching the back key's first press.
        Ico back = Vista.boton(actividad, 3, Color.WHITE, 44);
        titulo = Vista.unaLinea(Vista.texto(actividad, "", 16, Color.WHITE, true));
        titulo.setPadding(Vista.dp(actividad, 6), 0, Vista.dp(actividad, 10), 0);
        Ico lista = Vista.boton(actividad, 6, Color.WHITE, 42);
        Ico prevBtn = Vista.boton(actividad, 11, Color.WHITE, 42); // anterior
        Ico nextBtn = Vista.boton(actividad, 10, Color.WHITE, 42); // siguiente
        // botón de calidad
        TextView calidadBtn = Vista.texto(actividad, "Calidad", 13, Color.WHITE, true);
        calidadBtn.setPadding(Vista.dp(actividad, 12), Vista.dp(actividad, 8),
                Vista.dp(actividad, 12), Vista.dp(actividad, 8));
        calidadBtn.setBackground(Vista.fondo(ROJO, 8, actividad));
        Ico speed = new Ico(actividad, 22, Color.WHITE).circle(0);
        speed.setBackground(Vista.fondo(ROJO, 8, actividad));
        top.addView(back);
        top.addView(titulo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(lista);
        top.addView(prevBtn);
        top.addView(nextBtn);
        LinearLayout.LayoutParams qb = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        qb.setMargins(Vista.dp(actividad, 8), 0, Vista.dp(actividad, 8), 0);
        // Ícono de descarga
        Ico download = Vista.boton(actividad, 29, Color.WHITE, 42);
        top.addView(download);
        // Local items already have a file, so the click only opens Descargas.elegir for items
        // whose local path is empty.
        download.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Biblio.Pista cur = cola.get(idx);

                // Si ya está descargado, avisar y NO hacer nada
                if (!cur.local.isEmpty()) {
                    Toast.makeText(actividad, "Este video ya está descargado.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Abrir selector de calidad/descarga
                Descargas.elegir(actividad, cur, false);
            }
        });
        
        
        // The qb margins give the quality button 8 dp of space on each side.
        top.addView(calidadBtn, qb);
        LinearLayout.LayoutParams spd = new LinearLayout.LayoutParams(Vista.dp(actividad, 38), Vista.dp(actividad, 38));
        top.addView(speed, spd);
        controls.addView(top, Vista.marco(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        LinearLayout centro = Vista.fila(actividad);
        centro.setGravity(Gravity.CENTER);
        Ico back10 = Vista.boton(actividad, 14, Color.WHITE, 52);
        play = new Ico(actividad, 2, 0xFF111111).circle(0xFFFFFFFF); // ▶/❙❙
        Ico fwd10 = Vista.boton(actividad, 15, Color.WHITE, 52);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Vista.dp(actividad, 70), Vista.dp(actividad, 70));
        pp.setMargins(Vista.dp(actividad, 48), 0, Vista.dp(actividad, 48), 0);
        centro.addView(back10);
        centro.addView(play, pp);
        centro.addView(fwd10);
        controls.addView(centro, Vista.marco(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        LinearLayout bottom = Vista.columna(actividad);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xCC000000, 0x00000000}));
        bottom.setPadding(Vista.dp(actividad, 16), Vista.dp(actividad, 18),
                Vista.dp(actividad, 12), Vista.dp(actividad, 8));
        LinearLayout mid = Vista.fila(actividad);
        tiempos = Vista.texto(actividad, "00:00  ·  --:--", 13, Color.WHITE, true);
        mid.addView(tiempos, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        calidadTxt = Vista.texto(actividad, "Auto", 12, Color.WHITE, true);
        calidadTxt.setPadding(Vista.dp(actividad, 8), Vista.dp(actividad, 3),
                Vista.dp(actividad, 8), Vista.dp(actividad, 3));
        calidadTxt.setBackground(Vista.fondo(0x55FFFFFF, 6, actividad));
        mid.addView(calidadTxt);
        Ico settings = Vista.boton(actividad, 21, Color.WHITE, 40); // ⚙
        mid.addView(settings);
        bottom.addView(mid);
        seek = new SeekBar(actividad);
        // Pairs with tick and the drag handlers that scale by 1000.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(ROJO));
        seek.setThumbTintList(ColorStateList.valueOf(ROJO));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        bottom.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, Vista.dp(actividad, 30)));
        controls.addView(bottom, Vista.marco(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Added after frame, spinner and error, so the controls draw above all of them.
        root.addView(controls, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // ---------- reproductor ----------
        player = new ExoPlayer.Builder(actividad).build();
        player.setVideoSurfaceView(surface);
        // The listener drives the spinner, the play icon, autoplay at the end of an item and the
        // one-time error fallback.
        player.addListener(new Player.Listener() {
            @Override 
            public void onVideoSizeChanged(VideoSize vs) { ajustar(); }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner follows buffering only; cargar shows it at load start (its stop's
                // idle leaves it) and the error paths hide it.
                if (state != Player.STATE_IDLE) spin.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);

                // === AUTOPLAY AL TERMINAR ===
                if (state == Player.STATE_ENDED) {

                    // (A) Siguiente video de la cola
                    if (idx + 1 < cola.size()) {
                        cargar(idx + 1);      // avanza a la siguiente pista de la cola
                        return;
                    }

                    // (B) Si no hay siguiente en la cola, usa relacionados
                    if (!relacionados.isEmpty()) {
                        // Agregar el primer relacionado a la cola y reproducirlo
                        cola.add(relacionados.get(0));
                        // When the queue runs out, the first related video is appended and played;
                        // the next cargar of a remote item replaces relacionados once its
                        // StreamInfo arrives, so autoplay keeps chaining.
                        cargar(cola.size() - 1);
                        return;
                    }

                    // (C) Si no hay ni relacionados: muestra controles
                    mostrar();
                }
            }


            @Override
            public void onIsPlayingChanged(boolean playing) {
                play.set(playing ? 2 : 1);
                // Starting playback also starts the hide countdown, so controls fade on their own
                // 3.5 s later.
                if (playing) programarOcultar();
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // The first error on a remote item (info set, intento 0) retries once at the
                // current position with altura -1, so fuente skips HLS and uses direct streams. A
                // second error, or any error on a local file where info is null, shows the
                // message.
                if (info != null && intento == 0) {
                    intento = 1;
                    altura = -1; // reintenta con fuentes directas, sin HLS
                    reproducirFuente(player.getCurrentPosition());
                    return;
                }
                spin.setVisibility(View.GONE);
                error.setText("No se pudo reproducir este video.\nPrueba otro o actualiza YouTube (↻).");
                error.setVisibility(View.VISIBLE);
                mostrar();
            }
        });

        // A single tap toggles the controls; a double tap seeks 10 s back or forward depending on
        // the half tapped, e.g. x 700 on a 1920-wide root is the left half and goes back.
        final GestureDetector gd = new GestureDetector(actividad,
                new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (controls.getVisibility() == View.VISIBLE) controls.setVisibility(View.GONE);
                else mostrar();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                boolean izq = e.getX() < root.getWidth() / 2f;
                saltar(izq ? -10000 : 10000);
                return true;
            }
        });
        View.OnTouchListener tocar = new View.OnTouchListener() {
            // Always returns true so the whole touch sequence reaches the detector, on root and on
            // the controls layer above it.
            @Override public boolean onTouch(View v, MotionEvent e) { gd.onTouchEvent(e); return true; }
        };
        root.setOnTouchListener(tocar);
        controls.setOnTouchListener(tocar);

        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mostrarSalida(); } });
        play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // After the end, a press restarts from 0 instead of leaving the player at its end
                // state.
                if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                player.setPlayWhenReady(!player.isPlaying());
                mostrar();
            }
        });
        back10.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saltar(-10000); } });
        fwd10.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saltar(10000); } });
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Within the first 5 s and not on the first item it loads the previous one;
                // otherwise it restarts the current one. At 3 s on item 2 it loads item 1; at 12 s
                // it seeks to 0.
                if (player.getCurrentPosition() <= 5000 && idx != 0) cargar(idx - 1);
                else player.seekTo(0);
                mostrar();
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            // Only moves within the queue; unlike autoplay it does not fall back to related
            // videos.
            public void onClick(View v) { if (idx + 1 < cola.size()) cargar(idx + 1); }
        });
        lista.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int n = cola.size();
                String[] nombres = new String[n];
                for (int i = 0; i < n; i++)
                    nombres[i] = (i == idx ? "▶  " : "") + cola.get(i).titulo;
                Vista.opciones(actividad, "A continuación", nombres, new Vista.Elegir() {
                    // Choosing any entry, including the current one, reloads it from the start
                    // through cargar.
                    @Override public void en(int i) { cargar(i); }
                });
            }
        });
        View.OnClickListener calidad = new View.OnClickListener() {
            @Override public void onClick(View v) { menuCalidad(); }
        };
        calidadBtn.setOnClickListener(calidad);
        calidadTxt.setOnClickListener(calidad);
        // Options map by index to the menus; the last one opens the download picker only when the
        // item has no local file.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Vista.opciones(actividad, "Ajustes", new String[]{"Calidad", "Velocidad",
                                        "Tamaño de pantalla", "Girar pantalla", "Descargar"},
                        new Vista.Elegir() {
                            @Override public void en(int i) {
                                if (i == 0) menuCalidad();
                                else if (i == 1) menuVelocidad();
                                else if (i == 2) menuPantalla();
                                else if (i == 3) girar();
                                else if (cola.get(idx).local.isEmpty())
                                    Descargas.elegir(actividad, cola.get(idx), false);
                            }
                        });
            }
        });
        // This button opens the screen-size menu; speed is reached through the settings list.
        speed.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { menuPantalla(); }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags update the label, previewing the target: progress 500 on a
                // 600000 ms video shows "05:00  ·  10:00".
                if (user && player.getDuration() > 0)
                    tiempos.setText(reloj(player.getDuration() * p / 1000) + "  ·  "
                            + reloj(player.getDuration()));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
                // Cancels any pending hide so the controls stay up during the drag.
                arrastrando = true;
                Tube.UI.removeCallbacks(ocultar);
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
                arrastrando = false;
                // Seeks on release only: progress 250 of a 360000 ms video lands at 90000 ms.
                if (player.getDuration() > 0)
                    player.seekTo(player.getDuration() * s.getProgress() / 1000);
                mostrar();
            }
        });

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int orr, int ob) {
                // Recomputes the video frame only when the root's size really changes, such as
                // after rotation.
                if (r - l != orr - ol || b - t != ob - ot) ajustar();
            }
        });

        dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // Set first so tick and late background results stop before the player is
                // released.
                cerrado = true;
                Tube.UI.removeCallbacks(ocultar);
                Tube.UI.removeCallbacks(tick);
                // Any failure in release is swallowed so the orientation is still restored.
                try { player.release(); } catch (Throwable ignore) {}
                actividad.setRequestedOrientation(oldOrientation);
            }
        });

        // Restores the saved size mode before the first ajustar; default 0 is fit-inside.
        modo = prefs().getInt("modo_pantalla", 0);

        dialogo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int k, KeyEvent e) {
                // Other keys pass through; back is consumed on both down and up but acts only on
                // up, so one press acts once.
                if (k != KeyEvent.KEYCODE_BACK) return false;
                if (e.getAction() != KeyEvent.ACTION_UP) return true;
               // The first back opens the exit panel; a second back while it is open closes the
               // player.
               if (salida != null) dialogo.dismiss(); else mostrarSalida();
                return true;
            }
        });
        dialogo.setContentView(root);
        dialogo.show();
        // Applied after show, since it works on the window's decor view.
        inmersivo();
        actividad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The clock loop starts before the first load and runs for the dialog's whole life.
        Tube.UI.post(tick);
        cargar(idx);
    }

    /**
     * Abre el reproductor con una copia de la lista, empezando en el índice dado.
     */
    static void abrir(Activity act, List<Biblio.Pista> lista, int indice) {
        // A null or empty list opens nothing.
        if (lista == null || lista.isEmpty()) return;
        // The player works on its own copy because autoplay and the exit panel insert items into
        // the queue.
        new YtPlayer(act, new ArrayList<>(lista), indice);
    }

    /**
     * Hides status and navigation bars in sticky immersive mode and keeps the screen on; without a
     * window it does nothing.
     */
    private void inmersivo() {
        Window w = dialogo.getWindow();
        if (w == null) return;
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Flips between sensor portrait and sensor landscape based on the current configuration, then
     * shows the controls.
     */
    private void girar() {
       boolean horizontal = actividad.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        actividad.setRequestedOrientation(horizontal ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mostrar();
    }

    /**
     * Every interaction goes through here, showing the controls and restarting the hide countdown.
     */
    private void mostrar() {
        controls.setVisibility(View.VISIBLE);
       programarOcultar();
    }

    private void programarOcultar() {
       // Removing first leaves only one pending hide, so the 3.5 s always count from the latest
       // interaction.
       Tube.UI.removeCallbacks(ocultar);
        Tube.UI.postDelayed(ocultar, 3500);
    }

    /**
     * Clamps the target to 0 and, when the duration is known, to 1 s before the end. At 5000 ms,
     * back 10000 gives 0; at 595000 of 600000, forward gives 599000.
     */
    private void saltar(long ms) {
        long destino = Math.max(0, player.getCurrentPosition() + ms);
        if (player.getDuration() > 0) destino = Math.min(destino, player.getDuration() - 1000);
        player.seekTo(destino);
       mostrar();
    }

    /**
     * Tamaño del video según el modo guardado:
     *   0 = AJUSTAR (por defecto): imagen COMPLETA dentro de la pantalla.
     *   1 = LLENAR  : ocupa toda la pantalla recortando lo que sobra.
     *   2 = ESTIRAR : ocupa toda la pantalla deformando la imagen.
     * Se recalcula al cambiar el tamaño de la pantalla.
     */
    private int modo;

    /**
     * Sizes frame, not the surface, and waits until both video and root sizes are known. vr is the
     * display aspect including pixel ratio. Example: 1920x1080 (vr 1.778) in a 1080x2340 portrait
     * root; full width needs height 608, which fits, so mode 0 gives 1080x608 and mode 1 gives
     * 4160x2340, centred and cropped by the root.
     */
    private void ajustar() {
        VideoSize vs = player.getVideoSize();
        int pw = root.getWidth(), ph = root.getHeight();
        if (vs.width <= 0 || vs.height <= 0 || pw <= 0 || ph <= 0) return;
        float vr = vs.width * vs.pixelWidthHeightRatio / (float) vs.height;
        if (modo == 2) {
            // ESTIRAR: toda la pantalla, imagen deformada.
            frame.setLayoutParams(Vista.marco(pw, ph, Gravity.CENTER));
            return;
        }
        // Ajustar -> quepa entero; Llenar -> cubra la pantalla.
        int h = Math.round(pw / vr) > ph ? 1 : 0;   // a todo el ancho, ¿el alto desborda?
        int outW;
        int outH;
        // Fit mode matches the height when width-fit overflows; fill mode matches the height when
        // width-fit would leave bars.
        if (modo == 0 ? h == 1 : h == 0) {
            outH = ph;
            outW = Math.round(ph * vr);
        } else {
            outW = pw;
            outH = Math.round(pw / vr);
        }
        frame.setLayoutParams(Vista.marco(outW, outH, Gravity.CENTER));
    }

    /**
     * Private preference file that holds modo_pantalla across sessions.
     */
    private SharedPreferences prefs() {
        return actividad.getSharedPreferences("tvd_youtube_musica",
                Context.MODE_PRIVATE);
    }

    private void menuPantalla() {
        Vista.opciones(actividad, "Tamaño de pantalla",
                new String[]{"Ajustar · imagen completa", "Llenar pantalla · recorta los bordes",
                        "Estirar · ocupa toda la pantalla"},
                new Vista.Elegir() {
                    @Override public void en(int i) {
                        // The menu index doubles as the mode value, so the option order must match
                        // the 0, 1, 2 meanings used by ajustar.
                        modo = i;
                        prefs().edit().putInt("modo_pantalla", modo).apply();
                        ajustar();
                        mostrar();
                    }
                });
    }

    /**
     * Formats milliseconds as m:s or h:m:s: 3725000 gives "1:02:05", 65000 gives "01:05", and
     * negatives clamp to "00:00".
     */
    private static String reloj(long ms) {
        long t = Math.max(0, ms / 1000);
        long h = t / 3600, m = (t % 3600) / 60, s = t % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Resets all per-item state (info, retry flag, quality, labels) before loading, so nothing
     * from the previous item leaks into this one.
     */
    private void cargar(int indice) {
        idx = indice;
        final Biblio.Pista p = cola.get(idx);
        titulo.setText(p.titulo);
        error.setVisibility(View.GONE);
        spin.setVisibility(View.VISIBLE);
        info = null; 
        relacionados.clear();
        intento = 0; 
        altura = 0;
        calidadTxt.setText("Auto");
        // Stops the old item right away so it does not keep playing while the new info is fetched.
        player.stop();
        mostrar();
        // Only remote items are passed to Biblio.agregar under "historial_yt".
        if (p.local.isEmpty()) Biblio.agregar(actividad, Biblio.HISTORIAL_YT, p, 100);
        // Local files skip the network: info stays null, so the quality menu and the error retry
        // do nothing for them.
        if (!p.local.isEmpty()) {
            calidadTxt.setText("Descargado");
           
            ProgressiveMediaSource src =
                    new ProgressiveMediaSource.Factory(
                            new DefaultDataSource.Factory(actividad)
                    ).createMediaSource(MediaItem.fromUri(Uri.parse(p.local)));

            player.setMediaSource(src);
            player.prepare();
            player.setPlayWhenReady(true);
            return;      
            
        }

        // Snapshot of the index at request time; both posted results are ignored if the user
        // closed or switched items before the fetch ended.
        final int deque = idx;
        Tube.IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The network fetch runs on Tube.IO, and every view change is posted back to
                    // Tube.UI.
                    final StreamInfo si = StreamInfo.getInfo(ServiceList.YouTube, p.url);
                    Tube.UI.post(new Runnable() {
                        @Override public void run() {
                            if (cerrado || idx != deque) return;
                            info = si;
                            relacionados.clear();
                            // Failures while reading related items leave the list empty, so
                            // autoplay at the end falls through to showing the controls.
                            try {
                                for (InfoItem it : si.getRelatedItems())
                                    if (it instanceof StreamInfoItem)
                                        relacionados.add(Biblio.Pista.de((StreamInfoItem) it));
                            } catch (Throwable ignore) {}
                            reproducirFuente(0);
                        }
                    });
                } catch (final Throwable err) {
                    Tube.UI.post(new Runnable() {
                        @Override public void run() {
                            if (cerrado || idx != deque) return;
                            spin.setVisibility(View.GONE);
                            // A null message counts as empty; otherwise the lowercased text picks
                            // a message, checking the word "age" (not "page" or "message") before
                            // "bot", with a generic text when neither appears.
                            String m = err.getMessage() == null ? "" : err.getMessage().toLowerCase(Locale.ROOT);
                            String txt = "No se pudo abrir el video.\nSi YouTube dejó de funcionar, toca ↻ para actualizar.";
                            if (m.matches("(?s).*\\bage\\b.*")) txt = "Este video es solo para mayores de edad.";
                            else if (m.contains("bot")) txt = "YouTube pidió verificación. Espera unos minutos e intenta de nuevo.";
                            error.setText(txt);
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * pos lets quality changes and the error retry resume where playback was; a fresh load passes
     * 0.
     */
    private void reproducirFuente(long pos) {
        if (info == null) return;
        MediaSource fuente = fuente();
        if (fuente == null) {
            spin.setVisibility(View.GONE);
            error.setText("Este video no se puede reproducir aquí.");
            error.setVisibility(View.VISIBLE);
            return;
        }
        player.setMediaSource(fuente, pos);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Live streams with HLS always use HLS. Otherwise altura 0 uses HLS when present; without it
     * altura becomes -1 so later choices skip the check. Direct streams are capped at altura or
     * 720, then tried as merged video and audio, a muxed stream, HLS, and finally null.
     */
    private MediaSource fuente() {
        if (Tube.Fuentes.isLive(info) && Tube.Fuentes.notEmpty(info.getHlsUrl())) {
            calidadTxt.setText("EN VIVO");
            return Tube.Fuentes.hls(info.getHlsUrl());
        }
        int max;
        if (altura == 0) {
            if (Tube.Fuentes.notEmpty(info.getHlsUrl())) {
                calidadTxt.setText("Auto");
                return Tube.Fuentes.hls(info.getHlsUrl());
            }
            altura = -1;
        }
        // altura 1080 caps at 1080; 0 or -1 caps at 720.
        max = altura > 0 ? altura : 720;
        VideoStream video = null;
        // Keeps the tallest AVC video-only stream with content under the cap; equal heights keep
        // the first one found.
        for (VideoStream v : info.getVideoOnlyStreams())
            if (v != null && v.isUrl() && v.getContent() != null && Tube.Fuentes.avc(v) && v.getHeight() <= max
                    && (video == null || v.getHeight() > video.getHeight())) video = v;
        AudioStream audio = Tube.Fuentes.bestAudio(info);
        VideoStream mux = Tube.Fuentes.bestMuxed(info, max);
        // Merging wins only when strictly taller than the best muxed stream: video-only 720
        // against muxed 360 gives 720p merged, while 360 against 360 uses the muxed one.
        if (video != null && audio != null && (mux == null || video.getHeight() > mux.getHeight())) {
            calidadTxt.setText(video.getHeight() + "p");
            return new MergingMediaSource(true,
                    Tube.Fuentes.progressive(video.getContent()),
                    Tube.Fuentes.progressive(audio.getContent()));
        }
        if (mux != null) {
            calidadTxt.setText(mux.getHeight() + "p");
            return Tube.Fuentes.progressive(mux.getContent());
        }
        // Last resort before giving up, reached when no direct stream fits the cap.
        if (Tube.Fuentes.notEmpty(info.getHlsUrl())) {
            calidadTxt.setText("Auto");
            return Tube.Fuentes.hls(info.getHlsUrl());
        }
        return null;
    }

    // =====================================================================
    // PANEL "SEGUIR VIENDO" Seguir viendo / salir con relacionados.
    // =====================================================================

    private void mostrarSalida() {
        // A second call while the panel is open does nothing, which lets the back key tell the two
        // states apart.
        if (salida != null) return;
        controls.setVisibility(View.GONE);
        salida = new FrameLayout(actividad);
        salida.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF20A0A0A, 0xCC0A0A0A, 0x660A0A0A}));
        // Clickable so touches stop here instead of reaching root's gesture listener underneath.
        salida.setClickable(true);

        LinearLayout col = Vista.columna(actividad);
        col.setPadding(Vista.dp(actividad, 24), Vista.dp(actividad, 18),
                Vista.dp(actividad, 24), Vista.dp(actividad, 16));
        col.addView(Vista.texto(actividad, "Sigue viendo o elige otro video", 22, Color.WHITE, true));
        TextView sub = Vista.texto(actividad, "Presiona ATRÁS otra vez para salir", 13, 0xFFBBBBBB, false);
        sub.setPadding(0, Vista.dp(actividad, 6), 0, Vista.dp(actividad, 14));
        col.addView(sub);

        // Fila de tarjetas: actual + siguientes de la cola + relacionados.
        HorizontalScrollView hs = new HorizontalScrollView(actividad);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout fila = Vista.fila(actividad);
        fila.setGravity(Gravity.TOP);
        // Cards are the current item, up to five following queue items, then related videos until
        // 16 in total. With idx 2 in a 10-item queue, items 2 to 7 come first and at most ten
        // related follow.
        List<Biblio.Pista> items = new ArrayList<>();
        items.add(cola.get(idx));
        for (int i = idx + 1; i < cola.size() && items.size() < 6; i++) items.add(cola.get(i));
        for (Biblio.Pista p : relacionados) if (items.size() < 16) items.add(p);
        int ancho = Vista.dp(actividad, 210);
        for (int i = 0; i < items.size(); i++) {
            final Biblio.Pista pista = items.get(i);
            LinearLayout card = Vista.columna(actividad);
            FrameLayout thumb = new FrameLayout(actividad);
            ImageView iv = Vista.imagen(actividad, 8, 0xFF222222);
            thumb.addView(iv, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
            Vista.cargar(actividad, iv, pista.img, ancho);
            // The first card gets the "now" badge; others show a duration badge only when
            // Tube.tiempo returns text.
            if (i == 0) {
                TextView now = Vista.insignia(actividad, "▶ AHORA", ROJO);
                FrameLayout.LayoutParams np = Vista.marco(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
                np.setMargins(Vista.dp(actividad, 6), Vista.dp(actividad, 6), 0, 0);
                thumb.addView(now, np);
            } else if (!Tube.tiempo(pista.dur).isEmpty()) {
                FrameLayout.LayoutParams dp = Vista.marco(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
                dp.setMargins(0, 0, Vista.dp(actividad, 6), Vista.dp(actividad, 6));
                thumb.addView(Vista.insignia(actividad, Tube.tiempo(pista.dur), 0xCC000000), dp);
            }
            // The 2 dp padding over a red background draws a red border around the current
            // thumbnail only.
            if (i == 0) thumb.setBackground(Vista.fondo(ROJO, 10, actividad));
            thumb.setPadding(i == 0 ? Vista.dp(actividad, 2) : 0, i == 0 ? Vista.dp(actividad, 2) : 0,
                    i == 0 ? Vista.dp(actividad, 2) : 0, i == 0 ? Vista.dp(actividad, 2) : 0);
            // Thumbnails are 16:9 at 210 dp wide, about 118 dp tall.
            card.addView(thumb, new LinearLayout.LayoutParams(ancho, Math.round(ancho * 9f / 16f)));
           TextView lbl = Vista.lineas(Vista.texto(actividad, pista.titulo, 13,
                    Color.WHITE, i == 0), 2);
            lbl.setPadding(0, Vista.dp(actividad, 6), 0, 0);
            card.addView(lbl, new LinearLayout.LayoutParams(ancho, WRAP_CONTENT));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ancho, WRAP_CONTENT);
            cp.rightMargin = Vista.dp(actividad, 14);
            fila.addView(card, cp);
            final int indice = i;
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The panel always closes; the current item's card just resumes playback.
                    cerrarSalida();
                    if (indice == 0) return;
                    // A card already in the queue (matched by id(), as everywhere else) is jumped
                    // to; otherwise it is inserted right after the current item so the rest of the
                    // queue still follows.
                    int pos = -1;
                    for (int k = 0; k < cola.size() && pos < 0; k++) if (cola.get(k).id().equals(pista.id())) pos = k;
                    if (pos < 0) {
                        cola.add(idx + 1, pista);
                        pos = idx + 1;}
                    cargar(pos);
                }
            });
        }
        hs.addView(fila);
        col.addView(hs);

        // Botones: Seguir viendo + Salir.
        LinearLayout acciones = Vista.fila(actividad);
        acciones.setPadding(0, Vista.dp(actividad, 16), 0, 0);
        LinearLayout seguir = Vista.fila(actividad);
        seguir.setGravity(Gravity.CENTER);
        seguir.setPadding(Vista.dp(actividad, 22), Vista.dp(actividad, 10),
                Vista.dp(actividad, 24), Vista.dp(actividad, 10));
        seguir.setBackground(Vista.fondo(Color.WHITE, 24, actividad));
        seguir.addView(new Ico(actividad, 1, Color.BLACK),
                new LinearLayout.LayoutParams(Vista.dp(actividad, 20), Vista.dp(actividad, 20)));
        TextView tseg = Vista.texto(actividad, "Seguir viendo", 15, Color.BLACK, true);
        tseg.setPadding(Vista.dp(actividad, 8), 0, 0, 0);
        seguir.addView(tseg);
        LinearLayout salir = Vista.fila(actividad);
        salir.setGravity(Gravity.CENTER);
        salir.setPadding(Vista.dp(actividad, 18), Vista.dp(actividad, 10),
                Vista.dp(actividad, 22), Vista.dp(actividad, 10));
        salir.setBackground(Vista.fondo(0x55FFFFFF, 24, actividad));
        salir.addView(new Ico(actividad, 3, Color.WHITE),
                new LinearLayout.LayoutParams(Vista.dp(actividad, 18), Vista.dp(actividad, 18)));
        TextView tsal = Vista.texto(actividad, "Salir", 15, Color.WHITE, true);
        tsal.setPadding(Vista.dp(actividad, 6), 0, 0, 0);
        salir.addView(tsal);
        acciones.addView(seguir);
        acciones.addView(Vista.espacio(actividad, Vista.dp(actividad, 12), 1));
        acciones.addView(salir);
        col.addView(acciones);
        salida.addView(col, Vista.marco(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Added last to root, so it covers the video, spinner and controls.
        root.addView(salida, Vista.marco(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        seguir.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cerrarSalida(); } });
        salir.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialogo.dismiss(); } });
        // A tap on the panel background outside cards and buttons behaves like "Seguir viendo".
        salida.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cerrarSalida(); } }); // toque fuera = seguir
    }

    /**
     * Clearing salida makes the next back press open the panel again instead of closing the
     * player.
     */
    private void cerrarSalida() {
        if (salida != null) root.removeView(salida);
        salida = null;
        
        mostrar();
    }
        /**
         * Does nothing before StreamInfo arrives or for local files. Lists "automatic" (altura 0)
         * first when HLS exists, then distinct heights from AVC video-only streams up to 1080 and
         * from muxed streams. Picking one re-sources at the current position; the height acts as a
         * cap in fuente, which may settle on a lower stream.
         */
        private void menuCalidad() {
        if (info == null) return;
        final List<Integer> alturas = new ArrayList<>();
        final List<String> etiquetas = new ArrayList<>();
        if (Tube.Fuentes.notEmpty(info.getHlsUrl())) {
            alturas.add(0); etiquetas.add("Automática (recomendada)");
        }
        // Sorts and removes duplicates: heights 1080, 720, 720, 360 become 1080p, 720p, 360p.
        TreeSet<Integer> set = new TreeSet<>();
        for (VideoStream v : info.getVideoOnlyStreams())
            if (v != null && v.isUrl() && Tube.Fuentes.avc(v) && v.getHeight() > 0 && v.getHeight() <= 1080)
                set.add(v.getHeight());
        for (VideoStream v : info.getVideoStreams())
            if (v != null && v.isUrl() && v.getHeight() > 0) set.add(v.getHeight());
        for (int h : set.descendingSet()) { alturas.add(h); etiquetas.add(h + "p"); }
        // Without HLS or any usable height, no menu opens.
        if (alturas.isEmpty()) return;
        Vista.opciones(actividad, "Calidad", etiquetas.toArray(new String[0]), new Vista.Elegir() {
            @Override public void en(int i) { altura = alturas.get(i); reproducirFuente(player.getCurrentPosition()); }
        });
    }

    private void menuVelocidad() {
        // etq and vel are parallel arrays; the chosen index picks the speed from vel.
        final String[] etq = {"0.5x", "0.75x", "Normal", "1.25x", "1.5x", "2x"};
        final float[] vel = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        Vista.opciones(actividad, "Velocidad", etq, new Vista.Elegir() {
            @Override public void en(int i) { player.setPlaybackParameters(new PlaybackParameters(vel[i])); }
        });
    }

    static Uri uri(String u) { return Uri.parse(u); }
}
