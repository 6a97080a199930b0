package com.caltevik.mobile;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Carrusel tipo cover-flow: rota cada carátula en el eje vertical según su
 * distancia al centro y las aleja en profundidad, con inercia, imán al centro,
 * avance automático y bucle sin saltos: la tira se repite y el desplazamiento se
 * corrige en múltiplos del ancho exacto de una tarjeta, así las tarjetas idénticas se
 * intercambian sin que se note y nunca se ve el final.
 */
final class CoverFlow extends HorizontalScrollView {

    /** Magnitudes del efecto. */
    static final class Style {
        final float rotation;        // ángulos máximos (grados)
        final float scaleDrop;       // cuánto pierde de escala en los extremos
        final float shift;           // separación entre carátulas (× ancho)
        final float alphaDrop;       // cuánto se desvanecen las laterales

        Style(float rotation, float scaleDrop, float shift, float alphaDrop) {
            this.rotation = rotation;
            this.scaleDrop = scaleDrop;
            this.shift = shift;
            this.alphaDrop = alphaDrop;
        }
    }

    static final Style LOGOS = new Style(30f, 0.2f, 0.16f, 0.25f);
    static final Style BANNER = new Style(12f, 0.1f, 0.03f, 0.4f);

    interface Factory {
        View create(int index);
    }

    interface Opener {
        void open(int index);
    }

    interface Listener {
        void centered(int index);
    }

    private final LinearLayout strip;
    private final Style style;
    private final int itemWidth;
    private final int itemHeight;
    private final int margin;
    private final float density;
    private final boolean simple;

    private int count;
    private boolean loop;
    private int copies = 1;

    private int current = -1;
    private int pendingStart = -1;
    private boolean touching;
    private long lastTouchAt;
    private int lastX = Integer.MIN_VALUE;
    private Runnable onScrolled;
    private Listener listener;

    CoverFlow(Context context, int itemWidthPx, int itemHeightPx, Style style) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        itemWidth = itemWidthPx;
        itemHeight = itemHeightPx;
        this.style = style;
        margin = Math.round(2f * density);
        simple = Perf.lowEnd(context);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setClipChildren(false);
        setClipToPadding(false);
        strip = new LinearLayout(context);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setClipChildren(false);
        strip.setClipToPadding(false);
        addView(strip, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void setListener(Listener l) {
        listener = l;
    }

    void setOnScrolled(Runnable r) {
        onScrolled = r;
    }

    boolean recentlyTouched(long ms) {
        return touching || System.currentTimeMillis() - lastTouchAt < ms;
    }

    /**
     * Each card takes exactly this many pixels in the strip. recenter shifts by whole steps and
     * apply measures distance in steps. With a 120 px card at density 2, the margin is 4 px and
     * the step is 128 px.
     */
    private int step() {
        return itemWidth + margin * 2;
    }

    void setItems(int itemCount, Factory factory, Opener opener) {
        strip.removeAllViews();
        count = Math.max(0, itemCount);
        loop = count > 1;
        if (loop) {
            // Suficientes copias para amortiguar el baile con inercia.
            int cards = (int) Math.ceil((double) Math.max(1, getResources().getDisplayMetrics().widthPixels
                    / step() + 2) * 3 / count);
            // This is the number of cards that fit on screen plus two, tripled, then spread over
            // the items. With a 1080 px screen, a 128 px step and 4 items: (8 + 2) × 3 / 4 = 7.5,
            // rounded up to 8, then made odd, giving 9. The cap of 15 is odd, so copies stays odd.
            copies = Math.max(3, cards);
            if (copies % 2 == 0) {
                copies++; // impar: siempre hay copia justo en el centro
            }
            copies = Math.min(copies, 15);
        } else {
            copies = 1;
        }
        for (int c = 0; c < copies; c++) {
            for (int i = 0; i < count; i++) {
                final int position = i;
                // This is the child index in the strip, which is what current holds. Only the card
                // already in the center opens; any other card is scrolled to the center first.
                final int group = c * count + i;
                View card = factory.create(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                lp.setMargins(margin, 0, margin, 0);
                // Scaled by density so the perspective of the Y rotation looks the same on every
                // screen.
                card.setCameraDistance(9000f * density);
                card.setOnClickListener(v -> {
                    if (group == current) {
                        if (opener != null) {
                            opener.open(position);
                        }
                    } else {
                        scrollToIndex(group, true);
                        armSettle();
                    }
                });
                strip.addView(card, lp);
            }
        }
        // Starts at the first card of the middle copy. With 4 items and 9 copies, that is child
        // 16.
        pendingStart = loop ? (copies / 2) * count : 0;
        post(this::placeStart);
    }

    /** En bucle: al centro de la copia del medio. Sin bucle: al inicio
     *  (padding simétrico hasta que tenga medidas). */
    private void placeStart() {
        // Child positions are only valid after layout. Without sizes the call is dropped, and
        // onSizeChanged posts it again.
        if (pendingStart < 0 || getWidth() == 0 || strip.getWidth() == 0) {
            return;
        }
        if (!loop) {
            // The padding lets the first and last card reach the center. The new padding needs
            // another layout pass before positions are read, hence the repost.
            int sideGap = Math.max(0, (getWidth() - itemWidth) / 2 - margin);
            if (strip.getPaddingLeft() != sideGap) {
                strip.setPadding(sideGap, 0, sideGap, 0);
                post(this::placeStart);
                return;
            }
        }
        int start = pendingStart;
        pendingStart = -1;
        scrollToIndex(start, false);
        // Forces apply to report the centered card to the listener even if the index did not
        // change.
        current = -1;
        apply();
    }

    /** Al cambiar de tamaño re-encaja la tarjeta central con el nuevo ancho. */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Keeps the centered card so the new width re-centers the same one.
        if (pendingStart < 0 && current >= 0) {
            pendingStart = current;
        }
        post(this::placeStart);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        apply();
        if (onScrolled != null) {
            onScrolled.run();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees the down even when a clickable card takes it.
        boolean result = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // A pending settle would otherwise snap the strip while the finger is dragging.
                removeCallbacks(settle);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                lastTouchAt = System.currentTimeMillis();
                armSettle();
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        armSettle();
    }

    private void armSettle() {
        // Forces at least one more 60 ms wait, so settle never acts on its first reading.
        lastX = Integer.MIN_VALUE;
        removeCallbacks(settle);
        postDelayed(settle, 60);
    }

    /** Espera a que pare el desplazamiento, imanta al centro y rectifica la repetición. */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            int x = getScrollX();
            // Scrolling counts as stopped only when two readings 60 ms apart match.
            if (x != lastX) {
                lastX = x;
                postDelayed(this, 60); // aún baila con la inercia
                return;
            }
            // current comes from apply, so it is the card nearest the center at that moment.
            View center = strip.getChildAt(current);
            if (center == null) {
                return;
            }
            int target = center.getLeft() + center.getWidth() / 2 - getWidth() / 2;
            // At a strip edge the scroll is clamped, so the target is clamped the same way.
            target = Math.max(0, Math.min(target, strip.getWidth() - getWidth()));
            if (Math.abs(target - x) > 1) {
                lastX = Integer.MIN_VALUE;
                smoothScrollTo(target, 0); // el imán al centro exacto
                postDelayed(this, 60);
            } else {
                recenter();
            }
        }
    };

    /** Avance automático: gira una tarjeta a la derecha. */
    void next() {
        if (count < 2 || current < 0 || touching) {
            return;
        }
        // In a loop, recenter keeps current in the middle copy, so current + 1 exists. Past the
        // last child the call does nothing.
        scrollToIndex(current + 1, true);
        armSettle();
    }

    void scrollToIndex(int index, boolean animate) {
        View card = strip.getChildAt(index);
        if (card == null) {
            return;
        }
        int target = card.getLeft() + card.getWidth() / 2 - getWidth() / 2;
        if (animate) {
            smoothScrollTo(target, 0);
        } else {
            scrollTo(target, 0);
        }
    }

    // Salta el desplazamiento en múltiplos del paso hasta la misma posición
    // dentro del grupo central: en esas tarjetas la contraparte es idéntica,
    // así que el salto no se ve y permite girar sin final.
    private void recenter() {
        if (!loop || current < 0) {
            return;
        }
        // With 4 items, 9 copies and current 21, the target is 17, so the scroll goes back 4
        // steps. The swap fires the listener again with the same item index.
        int target = (copies / 2) * count + (current % count);
        if (target != current) {
            scrollBy((target - current) * step(), 0);
        }
    }

    private void apply() {
        int childCount = strip.getChildCount();
        if (childCount == 0 || getWidth() == 0) {
            return;
        }
        float center = getScrollX() + getWidth() / 2f;
        float stepPx = step();
        int nearest = 0;
        float nearestDelta = Float.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = strip.getChildAt(i);
            float childCenter = child.getLeft() + child.getWidth() / 2f;
            float delta = (childCenter - center) / stepPx; // -1 izq .. +1 der
            float d = Math.abs(delta);
            // Translation, alpha and depth stop changing beyond two steps.
            float dc = Math.min(d, 2f);
            // On a tie, the first card wins.
            if (d < nearestDelta) {
                nearestDelta = d;
                nearest = i;
            }
            if (d > 4f) {
                // Lejos del centro no se ven: se omiten las transformaciones.
                continue;
            }
            // Scale bottoms out at 1.5 steps: 0.7 for LOGOS, 0.85 for BANNER.
            float s = 1f - style.scaleDrop * Math.min(d, 1.5f);
            child.setScaleX(s);
            child.setScaleY(s);
            if (!simple) { // el giro es el efecto más caro: fuera en gamas bajas
                // LOGOS at one step to the right gives −30°. The clamp allows up to ±38°.
                child.setRotationY(Math.max(-style.rotation - 8f, Math.min(style.rotation + 8f,
                        -delta * style.rotation)));
            }
            // Pulls side cards toward the center. LOGOS with a 120 px card at one step moves 19.2
            // px.
            child.setTranslationX(-Math.signum(delta) * dc * itemWidth * style.shift);
            if (!simple) {
                // At 1.6 steps or more, alpha is 0.6 for LOGOS.
                child.setAlpha(1f - style.alphaDrop * Math.min(dc, 1.6f));
            }
            // The center card gets 12 dp and a card two or more steps away gets 4 dp.
            child.setTranslationZ((3f - dc) * 4f * density); // la del centro encima
        }
        if (nearest != current) {
            current = nearest;
            if (listener != null && count > 0) {
                // Reports the item index, not the child index, so every copy of an item reports
                // the same value.
                listener.centered(nearest % count);
            }
        }
    }
}
