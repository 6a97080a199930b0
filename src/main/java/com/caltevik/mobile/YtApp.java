package com.caltevik.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Pantalla de Video, la contraparte de MusicApp: búsqueda de videos, el historial que deja
 * YtPlayer y los videos descargados. Cada resultado abre YtPlayer con su lista.
 */
final class YtApp {
    private static final int FONDO = 0xFF0F0F0F;
    private static final int ROJO = 0xFFE53935;

    private final Activity activity;
    private final Dialog dialogo;
    private final LinearLayout contenido;
    private final EditText busqueda;
    /** Sube en cada búsqueda, así una respuesta vieja no pisa a la nueva. */
    private int gen;

    private YtApp(Activity activity) {
        this.activity = activity;
        dialogo = Vista.pantallaCompleta(activity, FONDO);
        LinearLayout raiz = Vista.columna(activity);
        raiz.setPadding(dp(12), dp(12), dp(12), 0);

        LinearLayout cab = Vista.fila(activity);
        Ico atras = Vista.boton(activity, 3, Color.WHITE, 36);
        atras.setOnClickListener(v -> dialogo.dismiss());
        cab.addView(atras);
        TextView titulo = Vista.texto(activity, "Video", 22, Color.WHITE, true);
        titulo.setPadding(dp(10), 0, 0, 0);
        cab.addView(titulo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // El "↻" al que remiten los mensajes de YtPlayer: vacía la caché y busca actualización.
        Ico actualizar = Vista.boton(activity, 5, Color.WHITE, 36);
        actualizar.setOnClickListener(v -> {
            Tube.limpiarCache();
            Tube.buscarActualizacion(activity);
        });
        cab.addView(actualizar);
        raiz.addView(cab);

        LinearLayout barra = Vista.fila(activity);
        barra.setBackground(Vista.fondo(0xFF262626, 22, activity));
        barra.setPadding(dp(14), 0, dp(6), 0);
        busqueda = new EditText(activity);
        busqueda.setHint("Buscar videos");
        busqueda.setSingleLine(true);
        busqueda.setTextColor(Color.WHITE);
        busqueda.setHintTextColor(0xFF8A8A8A);
        busqueda.setBackground(null);
        busqueda.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        busqueda.setOnEditorActionListener((v, accion, e) -> {
            buscar();
            return true;
        });
        barra.addView(busqueda, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Ico lupa = Vista.boton(activity, 4, Color.WHITE, 36);
        lupa.setOnClickListener(v -> buscar());
        barra.addView(lupa);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.topMargin = dp(12);
        raiz.addView(barra, blp);

        ScrollView scroll = new ScrollView(activity);
        contenido = Vista.columna(activity);
        contenido.setPadding(0, dp(8), 0, dp(24));
        scroll.addView(contenido);
        raiz.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        dialogo.setContentView(raiz);
    }

    static void abrir(Activity activity) {
        YtApp app = new YtApp(activity);
        app.dialogo.show();
        app.inicio();
    }

    private int dp(float v) {
        return Vista.dp(activity, v);
    }

    /** Sin búsqueda: lo visto hace poco y lo descargado. */
    private void inicio() {
        gen++;
        contenido.removeAllViews();
        List<Biblio.Pista> descargas = Descargas.lista(activity, "video");
        seccion("En tu teléfono", descargas, true);
        seccion("Vistos hace poco", Biblio.lista(activity, Biblio.HISTORIAL_YT), false);
        if (contenido.getChildCount() == 0) {
            contenido.addView(Vista.texto(activity, "Busca un video para empezar.", 15, 0xFFB3B3B3, false));
        }
    }

    private void buscar() {
        final String q = busqueda.getText().toString().trim();
        if (q.isEmpty()) {
            inicio();
            return;
        }
        final int mio = ++gen;
        contenido.removeAllViews();
        contenido.addView(Vista.texto(activity, "Buscando…", 15, 0xFFB3B3B3, false));
        Tube.IO.execute(() -> {
            List<Biblio.Pista> encontrados = null;
            try {
                encontrados = Biblio.Pista.de(Tube.buscar(q, false));
            } catch (Throwable ignored) {
            }
            final List<Biblio.Pista> lista = encontrados;
            Tube.UI.post(() -> {
                if (mio != gen || activity.isFinishing()) return;
                contenido.removeAllViews();
                if (lista == null) {
                    contenido.addView(Vista.texto(activity, "No se pudo buscar. Toca ↻ e intenta de nuevo.", 15, 0xFFB3B3B3, false));
                } else if (lista.isEmpty()) {
                    contenido.addView(Vista.texto(activity, "Sin resultados para «" + q + "».", 15, 0xFFB3B3B3, false));
                } else {
                    seccion("Resultados", lista, false);
                }
            });
        });
    }

    private void seccion(String titulo, final List<Biblio.Pista> lista, boolean descargados) {
        if (lista.isEmpty()) return;
        TextView t = Vista.texto(activity, titulo, 17, Color.WHITE, true);
        t.setPadding(0, dp(14), 0, dp(6));
        contenido.addView(t);
        for (int i = 0; i < lista.size(); i++) contenido.addView(fila(lista, i, descargados));
    }

    private View fila(final List<Biblio.Pista> lista, final int i, boolean descargado) {
        final Biblio.Pista p = lista.get(i);
        LinearLayout f = Vista.fila(activity);
        f.setPadding(0, dp(6), 0, dp(6));
        ImageView img = Vista.imagen(activity, 8, 0xFF262626);
        f.addView(img, new LinearLayout.LayoutParams(dp(112), dp(63)));
        Vista.cargar(activity, img, p.img, dp(112));
        LinearLayout textos = Vista.columna(activity);
        textos.setPadding(dp(10), 0, dp(6), 0);
        textos.addView(Vista.lineas(Vista.texto(activity, p.titulo, 15, Color.WHITE, true), 2));
        String dur = p.dur > 0 ? String.format("%d:%02d", p.dur / 60, p.dur % 60) : "";
        textos.addView(Vista.unaLinea(Vista.texto(activity, p.autor + (dur.isEmpty() ? "" : " · " + dur), 13, 0xFFB3B3B3, false)));
        f.addView(textos, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (descargado) {
            TextView borrar = Vista.texto(activity, "Eliminar", 13, ROJO, true);
            borrar.setPadding(dp(8), dp(8), dp(4), dp(8));
            borrar.setOnClickListener(v -> {
                Descargas.eliminar(activity, p);
                Toast.makeText(activity, "Eliminado: " + p.titulo, Toast.LENGTH_SHORT).show();
                inicio();
            });
            f.addView(borrar);
        }
        f.setOnClickListener(v -> YtPlayer.abrir(activity, lista, i));
        return f;
    }
}
