/*
 * Drives Android's built-in marquee scrolling for tagged single-line labels inside a LinearLayout,
 * turning it on only for rows currently on screen. label marks and prepares a TextView, attach
 * installs debounced scroll, layout and attach listeners that all funnel into apply, and apply
 * walks each direct child to switch its tagged labels between marquee and end ellipsis.
 */
package com.caltevik.mobile;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Solo se animan los títulos de las filas visibles; las demás se recortan.
 * Usa la marquesina nativa de Android, sin bucles por fila.
 */
final class MarqueeList {
    private static final String TAG = "gx-marquee";
    private MarqueeList() {}

    /** Prepara una etiqueta para que la lista pueda animarla. */
    static TextView label(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // -1 repeats the marquee without limit while it is active.
        view.setMarqueeRepeatLimit(-1);
        // The tag is how set recognises labels to animate; untagged TextViews are never changed.
        view.setTag(TAG);
        return view;
    }

    /** Conecta la lista con los cambios de desplazamiento y de diseño. */
    static void attach(final LinearLayout container) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable update = new Runnable() { @Override public void run() { apply(container); } };
        final ViewTreeObserver.OnScrollChangedListener scrolled = () -> {
            // Removing the pending run before posting again debounces a burst of scroll events
            // into one apply, 180 ms after the last event.
            handler.removeCallbacks(update);
            handler.postDelayed(update, 180);
        };
        final View.OnLayoutChangeListener layout = (view, l, t, r, b, ol, ot, or, ob) -> {
            handler.removeCallbacks(update);
            handler.postDelayed(update, 250);
        };
        final View.OnAttachStateChangeListener state = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // The scroll listener is registered only while attached and removed on detach, so
                // a detached list leaves no listener behind.
                view.getViewTreeObserver().addOnScrollChangedListener(scrolled);
                handler.postDelayed(update, 300);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                try { view.getViewTreeObserver().removeOnScrollChangedListener(scrolled); }
                catch (Throwable ignored) {}
                handler.removeCallbacks(update);
            }
        };
        container.addOnLayoutChangeListener(layout);
        container.addOnAttachStateChangeListener(state);
        // A container that is already attached will not receive the attach callback, so it is
        // called directly here.
        if (container.isAttachedToWindow()) state.onViewAttachedToWindow(container);
    }

    /** Anima las etiquetas marcadas de las filas visibles en pantalla. */
    static void apply(LinearLayout container) {
        Rect visible = new Rect();
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            // A row counts as visible only if it is shown and some part of it lies on screen with
            // non-zero width and height.
            boolean show = child.isShown() && child.getGlobalVisibleRect(visible)
                    && visible.width() > 0 && visible.height() > 0;
            set(child, show);
        }
    }

    private static void set(View node, boolean active) {
        if (node instanceof TextView) {
            if (!TAG.equals(node.getTag())) return;
            TextView text = (TextView) node;
            text.setEllipsize(active ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            // Android only scrolls a marquee while the TextView is selected, so selection is
            // switched together with the ellipsize mode.
            text.setSelected(active);
        } else if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int index = 0; index < group.getChildCount(); index++) set(group.getChildAt(index), active);
        }
    }
}
