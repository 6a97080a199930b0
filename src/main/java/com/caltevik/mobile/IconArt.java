/*
 * Holds icon artwork as lists of drawing ops in a 32-unit square coordinate space, which is scaled
 * when the icon is drawn. ops(id) builds a fresh list for one icon id from small factory helpers
 * (line, rounded rect, circle, arc, path). Each helper packs its numbers into a float array in a
 * fixed order for its kind. Paths are flat float streams in which each verb code is followed by
 * its coordinates, and star() generates such a stream. IconDrawable reads the list back,
 * dispatching on kind and walking the path verbs.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

/** Vector icon geometry on a 32x32 grid, stored as packed drawing ops. */
final class IconArt {
    // Op kinds.
    static final int LINE = 0, RRECT = 1, CIRCLE = 2, ARC = 3, PATH = 4;
    // Path verbs, packed as floats in Op.v: move, line, cubic curve, close.
    static final float M = 0f, L = 1f, C = 2f, Z = 3f;

    // Icon ids
    static final int LOCK = 20, TRASH = 21, REFRESH = 22, LOGOUT = 23,
            INFO = 24, BELL = 25, STAR = 26, STAR_FILL = 27, DOWNLOAD = 28, EYE = 29;

    /**
     * One drawing step, where kind decides how v is read: LINE is x1, y1, x2, y2; RRECT is left,
     * top, right, bottom, radius; CIRCLE is cx, cy, r; ARC is cx, cy, r, start, sweep; PATH is a
     * verb stream. Only path() can set fill to true.
     */
    static final class Op {
        final int kind;
        final boolean fill;
        final float[] v;
        Op(int kind, boolean fill, float... v) { this.kind = kind; this.fill = fill; this.v = v; }
    }

    private IconArt() {}

    private static Op line(float x1, float y1, float x2, float y2) { return new Op(LINE, false, x1, y1, x2, y2); }

    private static Op rrect(float x, float y, float x2, float y2, float r) {
        return new Op(RRECT, false, x, y, x2, y2, r);
    }

    private static Op circle(float cx, float cy, float r) { return new Op(CIRCLE, false, cx, cy, r); }

    private static Op arc(float cx, float cy, float r, float start, float sweep) {
        return new Op(ARC, false, cx, cy, r, start, sweep);
    }

    private static Op path(boolean fill, float... parts) { return new Op(PATH, fill, parts); }

    /** 5-point star path as packed MOVE/LINE/CLOSE triples. */
    private static float[] star(float cx, float cy, float outer, float inner) {
        // Ten vertices of three floats each (verb, x, y) plus one closing verb need 31 slots.
        float[] v = new float[31];
        int k = 0;
        for (int i = 0; i < 10; i++) {
            // Vertices step 36 degrees starting at -90, the top of the grid since y grows
            // downward. Even steps use the outer radius and odd steps the inner one, alternating
            // tips and notches. For i = 0, with centre (16, 16.8) and outer radius 12.5 as used
            // below, the first point is (16, 4.3).
            double a = -Math.PI / 2 + i * Math.PI / 5;
            double rr = (i % 2 == 0) ? outer : inner;
            v[k++] = (i == 0) ? M : L;
            v[k++] = (float) (cx + Math.cos(a) * rr);
            v[k++] = (float) (cy + Math.sin(a) * rr);
        }
        v[k] = Z;
        return v;
    }

    /** All icon ids. */
    static final int[] ALL = {
            LOCK, TRASH, REFRESH, LOGOUT, INFO, BELL, STAR, STAR_FILL, DOWNLOAD, EYE
    };

    /**
     * Returns a new mutable list on every call, drawn in list order. Any id that matches no case
     * falls through to the eye drawing, as EYE itself does.
     */
    static List<Op> ops(int id) {
        List<Op> o = new ArrayList<>();
        switch (id) {
            case LOCK:
                o.add(rrect(7, 14, 25, 27, 3.2f));
                o.add(path(false, M, 11, 14, L, 11, 10.5f, C, 11, 5.2f, 21, 5.2f, 21, 10.5f, L, 21, 14));
                o.add(line(16, 19.2f, 16, 22.4f));
                break;
            case TRASH:
                o.add(line(6, 9, 26, 9));
                o.add(path(false, M, 12, 9, L, 12, 6, L, 20, 6, L, 20, 9));
                o.add(path(false, M, 8.5f, 9, L, 10, 25.5f, C, 10.1f, 26.8f, 10.9f, 27.5f, 12, 27.5f,
                        L, 20, 27.5f, C, 21.1f, 27.5f, 21.9f, 26.8f, 22, 25.5f, L, 23.5f, 9));
                o.add(line(13.5f, 13, 13.5f, 23));
                o.add(line(18.5f, 13, 18.5f, 23));
                break;
            case REFRESH:
                // A 280-degree sweep starting at -50 leaves an 80-degree gap in the circle. The
                // following op is a two-segment polyline.
                o.add(arc(16, 16, 9.5f, -50, 280));
                o.add(path(false, M, 6.4f, 6.96f, L, 11.4f, 7.4f, L, 10.96f, 12.38f));
                break;
            case LOGOUT:
                o.add(path(false, M, 14, 5.5f, L, 8.5f, 5.5f, C, 7.1f, 5.5f, 6, 6.6f, 6, 8,
                        L, 6, 24, C, 6, 25.4f, 7.1f, 26.5f, 8.5f, 26.5f, L, 14, 26.5f));
                o.add(line(12.5f, 16, 26, 16));
                o.add(path(false, M, 21.5f, 11, L, 26.5f, 16, L, 21.5f, 21));
                break;
            case INFO:
                o.add(circle(16, 16, 11));
                o.add(line(16, 14.2f, 16, 22));
                // This segment is only 0.2 units long, so with the round caps IconDrawable uses it
                // shows as a dot above the stem.
                o.add(line(16, 10.2f, 16, 10.4f));
                break;
            case BELL:
                o.add(path(false, M, 8, 22.5f, L, 8, 15, C, 8, 10.6f, 11.5f, 7, 16, 7,
                        C, 20.5f, 7, 24, 10.6f, 24, 15, L, 24, 22.5f, L, 26, 24.8f,
                        L, 6, 24.8f, Z));
                // A full 360-degree sweep draws a small closed ring of radius 1.2 above the bell
                // body.
                o.add(arc(16, 4.8f, 1.2f, 0, 360));
                o.add(path(false, M, 13, 27.8f, C, 13.6f, 29.2f, 14.7f, 29.8f, 16, 29.8f,
                        C, 17.3f, 29.8f, 18.4f, 29.2f, 19, 27.8f));
                break;
            case STAR:
                // Uses the same star geometry as STAR_FILL; only the fill flag differs.
                o.add(path(false, star(16, 16.8f, 12.5f, 5.4f)));
                break;
            case STAR_FILL:
                o.add(path(true, star(16, 16.8f, 12.5f, 5.4f)));
                break;
            case DOWNLOAD:
                o.add(line(16, 5, 16, 19));
                o.add(path(false, M, 9.5f, 13, L, 16, 19.5f, L, 22.5f, 13));
                o.add(path(false, M, 6, 22.5f, L, 6, 26.5f, L, 26, 26.5f, L, 26, 22.5f));
                break;
            case EYE:
            default:
                o.add(path(false, M, 3.5f, 16, C, 7, 9.5f, 11.5f, 7, 16, 7,
                        C, 20.5f, 7, 25, 9.5f, 28.5f, 16, C, 25, 22.5f, 20.5f, 25, 16, 25,
                        C, 11.5f, 25, 7, 22.5f, 3.5f, 16, Z));
                o.add(circle(16, 16, 3.8f));
                break;
        }
        return o;
    }
}
