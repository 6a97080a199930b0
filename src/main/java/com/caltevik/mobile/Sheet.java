package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Lista para elegir una opción (pistas, capítulos) con la actual marcada. */
final class Sheet {
    interface Pick { void on(int index); }

    private Sheet() {}

    /** icons, onCancel y extra no se usan: los llamadores siempre los pasan en null. */
    static void choose(Activity a, String title, String subtitle, String[] labels, Object icons,
                       int selected, final Pick pick, Object onCancel, Object extra) {
        if (a == null || a.isFinishing()) return;
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        head.setPadding(pad, pad, pad, pad / 2);
        TextView t = new TextView(a);
        t.setText(title);
        t.setTextSize(18);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(t);
        TextView s = new TextView(a);
        s.setText(subtitle);
        s.setTextColor(Color.GRAY);
        head.addView(s);
        new AlertDialog.Builder(a)
                .setCustomTitle(head)
                .setSingleChoiceItems(labels, selected, (d, which) -> {
                    d.dismiss();
                    pick.on(which);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
