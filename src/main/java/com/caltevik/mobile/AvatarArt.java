/*
 * Builds the drawing instructions for a fixed set of cartoon avatars and gives each its display
 * name. A caller asks ops for an index and gets a fresh list of Op records, each holding a shape
 * kind, a colour code, a fill or stroke choice and a packed coordinate array. Colour codes stay
 * abstract until resolve turns them into ARGB, blending LIGHT and SHADE from a background colour
 * such as the one background returns. Both ops and name reduce any index with ProfileLogic.mod
 * against COUNT, so the same number picks the matching picture and label.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

final class AvatarArt {

    // Catálogo de 24 avatares dibujados con formas simples sobre un
    // lienzo de 100x100.

    static final int COUNT = 24;

    /**
     * Shape kinds stored in Op.kind; each one fixes how many numbers Op.v carries and what they
     * mean, as set by the private factory methods below.
     */
    static final int CIRCLE = 0;
    static final int OVAL = 1;
    static final int RECT = 2;
    static final int TRI = 3;
    static final int ARC = 4;
    static final int LINE = 5;

    /**
     * Colour codes run contiguously from 0 to 19; they are palette keys, not ARGB values, and
     * resolve maps each one to a colour.
     */
    static final int WHITE = 0;
    static final int DARK = 1;
    static final int LIGHT = 2;
    static final int SHADE = 3;
    static final int PINK = 4;
    static final int YELLOW = 5;
    static final int CREAM = 6;
    static final int ORANGE = 7;
    static final int BROWN = 8;
    static final int GREEN = 9;
    static final int GRAY = 10;
    static final int CYAN = 11;
    static final int RED = 12;
    static final int PURPLE = 13;
    static final int TAN = 14;
    static final int BLUE = 15;
    static final int GOLD = 16;
    static final int NAVY = 17;
    static final int MINT = 18;
    static final int PEACH = 19;

    /**
     * Highest valid colour code, so the codes span 0 through LAST_COLOR inclusive.
     */
    static final int LAST_COLOR = PEACH;

    /**
     * One drawing step: kind picks the shape, color is a palette code for resolve, fill is true
     * for closed shapes and false for stroked ones, and stroke is the line width (0 for filled
     * shapes).
     */
    static final class Op {
        final int kind;
        final int color;
        final boolean fill;
        final float stroke;
        /**
         * Packed coordinates in canvas units, laid out per kind: CIRCLE cx, cy, r; OVAL cx, cy,
         * rx, ry; RECT x1, y1, x2, y2, corner r; TRI three x, y pairs; ARC cx, cy, rx, ry,
         * startDeg; LINE x1, y1, x2, y2.
         */
        final float[] v;

        /**
         * The varargs array is stored as given; the factories always pass separate numbers, so
         * each Op gets its own new array.
         */
        Op(int kind, int color, boolean fill, float stroke, float... v) {
            this.kind = kind;
            this.color = color;
            this.fill = fill;
            this.stroke = stroke;
            this.v = v;
        }
    }

    /**
     * Passes the raw index straight to ProfileLogic.color without reducing it by COUNT, so any
     * wrapping of the backdrop colour is left to that method.
     */
    static int background(int index) {
        return ProfileLogic.color(index);
    }

    // Traduce un código de color a ARGB; LIGHT y SHADE se derivan del fondo.
    static int resolve(int code, int background) {
        switch (code) {
            case DARK:
                return 0xFF1B1D2A;
            case LIGHT:
                // Moves each channel 38% of the way toward white, so LIGHT tracks the avatar's
                // backdrop; for example, a red channel of 100 becomes 100*0.62 + 255*0.38 = 158.9,
                // which rounds to 159.
                return mix(background, 0xFFFFFFFF, 0.38f);
            case SHADE:
                // Moves each channel 28% toward black, so a channel of 100 becomes 72; the mouth
                // and nostril dots that use SHADE therefore darken whatever backdrop is passed in.
                return mix(background, 0xFF000000, 0.28f);
            case PINK:
                return 0xFFFF8FA3;
            case YELLOW:
                return 0xFFFFD54A;
            case CREAM:
                return 0xFFFFE9CF;
            case ORANGE:
                return 0xFFFF9F43;
            case BROWN:
                return 0xFF8D5A3B;
            case GREEN:
                return 0xFF7ED957;
            case GRAY:
                return 0xFFDFE6EE;
            case CYAN:
                return 0xFF58E6FF;
            case RED:
                return 0xFFFF5A5F;
            case PURPLE:
                return 0xFF8E6BD8;
            case TAN:
                return 0xFFD9A36F;
            case BLUE:
                return 0xFF4AA3FF;
            case GOLD:
                return 0xFFFFC107;
            case NAVY:
                return 0xFF1B2A49;
            case MINT:
                return 0xFF9BE7C4;
            case PEACH:
                return 0xFFFFC7A8;
            // WHITE shares this branch with every unknown code, so a negative code or one above
            // LAST_COLOR draws white instead of failing.
            case WHITE:
            default:
                return 0xFFFFFFFF;
        }
    }

    /**
     * Blends channel by channel with weights keep = 1 - amount and amount, then rounds. Alpha is
     * ignored on both inputs and forced to 0xFF in the result. The amount must stay within 0..1;
     * outside that range a channel can pass 255 or drop below 0 and spill into the neighbouring
     * bits.
     */
    static int mix(int from, int to, float amount) {
        float keep = 1f - amount;
        // Each channel is taken out by shifting and masking with 0xFF, blended as a float, and
        // rounded back to an int in 0..255.
        int red = Math.round(((from >> 16) & 0xFF) * keep
                + ((to >> 16) & 0xFF) * amount);
        int green = Math.round(((from >> 8) & 0xFF) * keep
                + ((to >> 8) & 0xFF) * amount);
        int blue = Math.round((from & 0xFF) * keep + (to & 0xFF) * amount);
        // The channels are packed back in the same positions they were read from, so mix(c, c, x)
        // returns c with full alpha.
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns a new ArrayList on every call, so callers may change it freely. Ops are listed back
     * to front, so a painter working in list order puts later shapes (highlights, pupils, mouths)
     * over earlier ones (heads, ears).
     */
    static List<Op> ops(int index) {
        // Wrapping the index lets any integer choose an avatar; for example, an index of 25 gives
        // case 1 if ProfileLogic.mod returns the usual remainder.
        int which = ProfileLogic.mod(index, COUNT);
        List<Op> out = new ArrayList<>();
        switch (which) {
            case 0: // sonrisa
                // Face disc first, then eyes and cheeks, then the mouth arc last so it lies over
                // the face.
                out.add(circle(YELLOW, 50, 54, 35));
                out.add(oval(DARK, 38, 46, 4.5f, 7));
                out.add(oval(DARK, 62, 46, 4.5f, 7));
                out.add(circle(PINK, 29, 62, 6));
                out.add(circle(PINK, 71, 62, 6));
                out.add(arc(DARK, 50, 56, 19, 28, 124, 4.5f));
                return out;
            case 1: // gafas
                out.add(circle(CREAM, 50, 54, 35));
                // The lenses are dark rounded rectangles with corner radius 7; the short white
                // lines added after them sit inside the lenses as glints.
                out.add(rect(DARK, 23, 40, 47, 58, 7));
                out.add(rect(DARK, 53, 40, 77, 58, 7));
                out.add(line(DARK, 46, 46, 54, 46, 4));
                out.add(line(WHITE, 29, 45, 36, 45, 2.5f));
                out.add(line(WHITE, 59, 45, 66, 45, 2.5f));
                out.add(arc(DARK, 50, 60, 17, 30, 120, 4.5f));
                return out;
            case 2: // guiño
                out.add(circle(YELLOW, 50, 54, 35));
                out.add(oval(DARK, 37, 45, 4.5f, 7));
                // The right eye is an arc and not a filled oval, so one eye looks closed while the
                // left stays open.
                out.add(arc(DARK, 63, 47, 8, 200, 140, 4.5f));
                out.add(oval(DARK, 50, 66, 13, 9));
                out.add(oval(PINK, 50, 71, 7, 4.5f));
                out.add(circle(PINK, 28, 60, 5.5f));
                out.add(circle(PINK, 72, 60, 5.5f));
                return out;
            case 3: // gato
                // The ears come before the head circle so the head covers their bases, and the
                // pink inner ears are drawn over the cream outer ears.
                out.add(tri(CREAM, 23, 40, 28, 12, 47, 29));
                out.add(tri(CREAM, 77, 40, 72, 12, 53, 29));
                out.add(tri(PINK, 29, 34, 32, 21, 41, 30));
                out.add(tri(PINK, 71, 34, 68, 21, 59, 30));
                out.add(circle(CREAM, 50, 57, 31));
                out.add(oval(DARK, 38, 52, 4, 6));
                out.add(oval(DARK, 62, 52, 4, 6));
                out.add(tri(PINK, 46, 60, 54, 60, 50, 65));
                out.add(arc(DARK, 45, 66, 5, 10, 160, 2.5f));
                out.add(arc(DARK, 55, 66, 5, 10, 160, 2.5f));
                // Four thin whiskers, two per side, drawn last so they cross over the edge of the
                // face.
                out.add(line(DARK, 17, 58, 34, 61, 2));
                out.add(line(DARK, 17, 67, 34, 65, 2));
                out.add(line(DARK, 66, 61, 83, 58, 2));
                out.add(line(DARK, 66, 65, 83, 67, 2));
                return out;
            case 4: // perro
                // The floppy ears are tall ovals placed before the head so the head overlaps their
                // inner halves.
                out.add(oval(BROWN, 25, 50, 10, 20));
                out.add(oval(BROWN, 75, 50, 10, 20));
                out.add(circle(TAN, 50, 54, 29));
                out.add(circle(DARK, 39, 48, 4.5f));
                out.add(circle(DARK, 61, 48, 4.5f));
                // Small white dots shifted 1.5 units up and right of each pupil act as highlights
                // and must follow the pupils to stay visible.
                out.add(circle(WHITE, 40.5f, 46.5f, 1.5f));
                out.add(circle(WHITE, 62.5f, 46.5f, 1.5f));
                out.add(oval(CREAM, 50, 66, 15, 11));
                out.add(oval(DARK, 50, 60, 6.5f, 4.5f));
                out.add(line(DARK, 50, 64, 50, 69, 2.5f));
                out.add(arc(DARK, 44, 69, 6, 10, 150, 2.5f));
                out.add(arc(DARK, 56, 69, 6, 20, 150, 2.5f));
                out.add(oval(PINK, 50, 77, 4.5f, 6));
                return out;
            case 5: // robot
                // The antenna line and its red ball come before the head rectangle, which starts
                // at y 33 and so hides the bottom of the line that begins at y 34.
                out.add(line(GRAY, 50, 34, 50, 19, 4));
                out.add(circle(RED, 50, 17, 6));
                out.add(rect(GRAY, 14, 46, 23, 64, 3));
                out.add(rect(GRAY, 77, 46, 86, 64, 3));
                out.add(rect(GRAY, 22, 33, 78, 82, 11));
                out.add(circle(DARK, 37, 52, 9.5f));
                out.add(circle(DARK, 63, 52, 9.5f));
                // Cyan irises inside the dark eye discs leave a 3.5-unit dark rim (radius 9.5
                // against 6).
                out.add(circle(CYAN, 37, 52, 6));
                out.add(circle(CYAN, 63, 52, 6));
                out.add(circle(WHITE, 39, 50, 2));
                out.add(circle(WHITE, 65, 50, 2));
                out.add(rect(DARK, 33, 68, 67, 77, 3));
                // Gray lines over the dark mouth rectangle split it into teeth at x 42, 50 and 58.
                out.add(line(GRAY, 42, 68, 42, 77, 2));
                out.add(line(GRAY, 50, 68, 50, 77, 2));
                out.add(line(GRAY, 58, 68, 58, 77, 2));
                return out;
            case 6: // panda
                // The dark ears go first and are partly covered by the white head that follows.
                out.add(circle(DARK, 27, 29, 11));
                out.add(circle(DARK, 73, 29, 11));
                out.add(circle(WHITE, 50, 56, 31));
                out.add(oval(DARK, 37, 52, 8.5f, 11));
                out.add(oval(DARK, 63, 52, 8.5f, 11));
                // White pupils on dark eye patches reverse the usual scheme, so they must come
                // after the patches.
                out.add(circle(WHITE, 38.5f, 51, 3.2f));
                out.add(circle(WHITE, 61.5f, 51, 3.2f));
                out.add(oval(DARK, 50, 65, 5.5f, 4));
                out.add(arc(DARK, 50, 68, 7, 25, 130, 2.5f));
                return out;
            case 7: // oso
                out.add(circle(TAN, 25, 31, 12));
                out.add(circle(TAN, 75, 31, 12));
                out.add(circle(CREAM, 25, 31, 6));
                out.add(circle(CREAM, 75, 31, 6));
                out.add(circle(TAN, 50, 56, 31));
                out.add(oval(CREAM, 50, 66, 15, 12));
                out.add(oval(DARK, 50, 61, 6, 4.2f));
                out.add(circle(DARK, 38, 49, 4));
                out.add(circle(DARK, 62, 49, 4));
                out.add(line(DARK, 50, 65, 50, 70, 2.5f));
                out.add(arc(DARK, 45, 70, 5, 10, 150, 2.5f));
                out.add(arc(DARK, 55, 70, 5, 20, 150, 2.5f));
                return out;
            case 8: // alien
                // The antennae lines end at the yellow tips, which are drawn after them to cap the
                // line ends.
                out.add(line(GREEN, 38, 26, 31, 11, 3));
                out.add(line(GREEN, 62, 26, 69, 11, 3));
                out.add(circle(YELLOW, 30, 10, 5));
                out.add(circle(YELLOW, 70, 10, 5));
                out.add(oval(GREEN, 50, 56, 30, 33));
                out.add(oval(DARK, 36, 54, 9, 13));
                out.add(oval(DARK, 64, 54, 9, 13));
                out.add(circle(WHITE, 38.5f, 49, 3));
                out.add(circle(WHITE, 66.5f, 49, 3));
                out.add(arc(DARK, 50, 70, 8, 30, 120, 3));
                // A single SHADE dot whose colour follows the backdrop through resolve.
                out.add(circle(SHADE, 47, 66, 1.2f));
                return out;
            case 9: // conejo
                out.add(oval(WHITE, 38, 24, 8.5f, 21));
                out.add(oval(WHITE, 62, 24, 8.5f, 21));
                // The pink inner ears are narrower ovals (rx 4 against 8.5) centred one unit
                // lower, leaving a white border.
                out.add(oval(PINK, 38, 25, 4, 15));
                out.add(oval(PINK, 62, 25, 4, 15));
                out.add(circle(WHITE, 50, 64, 27));
                out.add(circle(DARK, 40, 60, 3.8f));
                out.add(circle(DARK, 60, 60, 3.8f));
                out.add(tri(PINK, 46.5f, 66, 53.5f, 66, 50, 70));
                out.add(arc(DARK, 45.5f, 70, 4.5f, 10, 150, 2.5f));
                out.add(arc(DARK, 54.5f, 70, 4.5f, 20, 150, 2.5f));
                // A small white rectangle split by a gray line gives two front teeth below the
                // mouth.
                out.add(rect(WHITE, 46.5f, 73, 53.5f, 81, 2));
                out.add(line(GRAY, 50, 73, 50, 81, 1.6f));
                out.add(circle(PINK, 30, 68, 4.5f));
                out.add(circle(PINK, 70, 68, 4.5f));
                return out;
            case 10: // buho
                // The ear tufts are triangles placed before the body oval so their bases are
                // covered.
                out.add(tri(BROWN, 24, 38, 27, 14, 44, 30));
                out.add(tri(BROWN, 76, 38, 73, 14, 56, 30));
                out.add(oval(BROWN, 50, 58, 31, 33));
                out.add(oval(TAN, 50, 74, 17, 14));
                // The large white eye discs come before the dark pupils and the highlight dots,
                // and the beak goes last over the eyes' lower edge.
                out.add(circle(WHITE, 37, 50, 14));
                out.add(circle(WHITE, 63, 50, 14));
                out.add(circle(DARK, 37, 51, 7));
                out.add(circle(DARK, 63, 51, 7));
                out.add(circle(WHITE, 39.5f, 48.5f, 2.2f));
                out.add(circle(WHITE, 65.5f, 48.5f, 2.2f));
                out.add(tri(ORANGE, 44, 60, 56, 60, 50, 71));
                return out;
            case 11: // monstruo
                out.add(tri(YELLOW, 27, 34, 33, 11, 44, 27));
                out.add(tri(YELLOW, 73, 34, 67, 11, 56, 27));
                out.add(oval(PURPLE, 50, 56, 32, 33));
                // One large white eye in the middle; the highlight is offset up and right of the
                // pupil.
                out.add(circle(WHITE, 50, 47, 17));
                out.add(circle(DARK, 50, 49, 8.5f));
                out.add(circle(WHITE, 53, 46, 2.6f));
                out.add(arc(DARK, 50, 62, 19, 20, 140, 4));
                // Three small white triangles under the mouth arc form fangs.
                out.add(tri(WHITE, 36, 70, 42, 70, 39, 77));
                out.add(tri(WHITE, 47, 73, 53, 73, 50, 80));
                out.add(tri(WHITE, 58, 70, 64, 70, 61, 77));
                return out;
            case 12: // zorro
                out.add(tri(ORANGE, 20, 46, 22, 12, 44, 30));
                out.add(tri(ORANGE, 80, 46, 78, 12, 56, 30));
                // The dark inner ears sit inside the orange outer ears and must follow them.
                out.add(tri(DARK, 25, 40, 26, 22, 36, 31));
                out.add(tri(DARK, 75, 40, 74, 22, 64, 31));
                out.add(oval(ORANGE, 50, 56, 33, 29));
                // The white cheek circles and muzzle oval come after the orange head, so they
                // paint over its lower half.
                out.add(circle(WHITE, 31, 66, 11));
                out.add(circle(WHITE, 69, 66, 11));
                out.add(oval(WHITE, 50, 72, 19, 13));
                out.add(oval(DARK, 37, 50, 4, 5.5f));
                out.add(oval(DARK, 63, 50, 4, 5.5f));
                out.add(oval(DARK, 50, 64, 5.5f, 4));
                out.add(arc(DARK, 50, 68, 7, 30, 120, 2.5f));
                return out;
            case 13: // cerdito
                out.add(tri(PINK, 22, 40, 26, 14, 46, 28));
                out.add(tri(PINK, 78, 40, 74, 14, 54, 28));
                out.add(circle(PINK, 50, 56, 32));
                // A peach snout with two dark nostril ovals; the red cheeks follow at the sides.
                out.add(oval(PEACH, 50, 66, 16, 12));
                out.add(oval(DARK, 44, 66, 2.6f, 4));
                out.add(oval(DARK, 56, 66, 2.6f, 4));
                out.add(circle(DARK, 37, 48, 4));
                out.add(circle(DARK, 63, 48, 4));
                out.add(circle(WHITE, 38.3f, 46.7f, 1.3f));
                out.add(circle(WHITE, 64.3f, 46.7f, 1.3f));
                out.add(circle(RED, 27, 62, 5));
                out.add(circle(RED, 73, 62, 5));
                return out;
            case 14: // rana
                out.add(oval(GREEN, 50, 60, 36, 28));
                // The eye bumps are circles that overlap the top of the body oval, each holding a
                // white eye and a dark pupil shifted one unit inward.
                out.add(circle(GREEN, 32, 34, 14));
                out.add(circle(GREEN, 68, 34, 14));
                out.add(circle(WHITE, 32, 34, 9.5f));
                out.add(circle(WHITE, 68, 34, 9.5f));
                out.add(circle(DARK, 33, 35, 5));
                out.add(circle(DARK, 67, 35, 5));
                out.add(arc(DARK, 50, 56, 24, 22, 136, 4));
                // These SHADE dots share the backdrop-derived colour used by cases 8 and 19.
                out.add(circle(SHADE, 43, 52, 1.6f));
                out.add(circle(SHADE, 57, 52, 1.6f));
                out.add(circle(PINK, 24, 64, 5.5f));
                out.add(circle(PINK, 76, 64, 5.5f));
                return out;
            case 15: // leon
                // The mane circle has radius 40 and the face radius 29, so about an 11-unit ring
                // of mane shows around the face.
                out.add(circle(BROWN, 50, 54, 40));
                out.add(circle(BROWN, 22, 30, 10));
                out.add(circle(BROWN, 78, 30, 10));
                out.add(circle(TAN, 22, 30, 5));
                out.add(circle(TAN, 78, 30, 5));
                out.add(circle(TAN, 50, 56, 29));
                out.add(oval(CREAM, 50, 68, 15, 11));
                out.add(tri(DARK, 45, 60, 55, 60, 50, 66));
                out.add(circle(DARK, 39, 50, 4));
                out.add(circle(DARK, 61, 50, 4));
                out.add(line(DARK, 50, 66, 50, 70, 2.5f));
                out.add(arc(DARK, 45, 70, 5, 10, 150, 2.5f));
                out.add(arc(DARK, 55, 70, 5, 20, 150, 2.5f));
                return out;
            case 16: // pinguino
                // Navy body with a white belly oval on top; the orange feet are centred at y 92
                // with radius 4 and reach y 96, below the body.
                out.add(oval(NAVY, 50, 56, 31, 36));
                out.add(oval(WHITE, 50, 64, 21, 27));
                out.add(circle(WHITE, 40, 40, 9.5f));
                out.add(circle(WHITE, 60, 40, 9.5f));
                out.add(circle(DARK, 41, 41, 4.5f));
                out.add(circle(DARK, 59, 41, 4.5f));
                out.add(tri(ORANGE, 42, 50, 58, 50, 50, 61));
                out.add(oval(ORANGE, 38, 92, 9, 4));
                out.add(oval(ORANGE, 62, 92, 9, 4));
                return out;
            case 17: // pulpo
                // The head comes first; the four tentacle ovals reach up to y 53 and 59, above the
                // head's lower edge at y 65, so they overlap it.
                out.add(oval(PURPLE, 50, 38, 28, 27));
                out.add(oval(PURPLE, 26, 70, 7, 17));
                out.add(oval(PURPLE, 42, 76, 7, 17));
                out.add(oval(PURPLE, 58, 76, 7, 17));
                out.add(oval(PURPLE, 74, 70, 7, 17));
                out.add(circle(WHITE, 40, 38, 8));
                out.add(circle(WHITE, 60, 38, 8));
                out.add(circle(DARK, 41, 39, 4));
                out.add(circle(DARK, 59, 39, 4));
                out.add(arc(DARK, 50, 46, 7, 20, 140, 2.8f));
                out.add(circle(PINK, 30, 48, 4));
                out.add(circle(PINK, 70, 48, 4));
                return out;
            case 18: // unicornio
                // Pink and then cyan mane circles sit behind the ears, horn and head, which are
                // layered on top in that order.
                out.add(circle(PINK, 28, 54, 12));
                out.add(circle(PINK, 72, 54, 12));
                out.add(circle(CYAN, 30, 42, 8));
                out.add(circle(CYAN, 70, 42, 8));
                out.add(tri(WHITE, 24, 44, 28, 20, 44, 34));
                out.add(tri(WHITE, 76, 44, 72, 20, 56, 34));
                // The gold horn's tip reaches y 2, near the top of the canvas; the two orange
                // lines across it form stripes.
                out.add(tri(GOLD, 43, 32, 57, 32, 50, 2));
                out.add(line(ORANGE, 46, 22, 54, 22, 1.8f));
                out.add(line(ORANGE, 44.5f, 28, 55.5f, 28, 1.8f));
                out.add(oval(WHITE, 50, 58, 25, 28));
                out.add(arc(DARK, 38, 54, 4.5f, 200, 140, 2.8f));
                out.add(arc(DARK, 62, 54, 4.5f, 200, 140, 2.8f));
                out.add(circle(PINK, 32, 64, 4.5f));
                out.add(circle(PINK, 68, 64, 4.5f));
                out.add(arc(DARK, 50, 64, 7, 25, 130, 2.8f));
                return out;
            case 19: // dinosaurio
                // Three orange spikes placed before the green body, which covers their bases.
                out.add(tri(ORANGE, 30, 26, 38, 8, 44, 26));
                out.add(tri(ORANGE, 46, 22, 54, 4, 60, 22));
                out.add(tri(ORANGE, 62, 26, 70, 8, 76, 28));
                out.add(oval(GREEN, 50, 56, 33, 32));
                out.add(oval(MINT, 50, 70, 22, 13));
                out.add(circle(WHITE, 38, 46, 9));
                out.add(circle(WHITE, 62, 46, 9));
                out.add(circle(DARK, 39, 47, 4.5f));
                out.add(circle(DARK, 61, 47, 4.5f));
                // SHADE nostrils, coloured from the backdrop like the other SHADE dots.
                out.add(circle(SHADE, 43, 64, 2));
                out.add(circle(SHADE, 57, 64, 2));
                out.add(arc(DARK, 50, 68, 12, 25, 130, 3));
                out.add(tri(WHITE, 42, 74, 46, 74, 44, 79));
                out.add(tri(WHITE, 54, 74, 58, 74, 56, 79));
                return out;
            case 20: // fantasma
                // The head circle spans x 22 to 78, and the rectangle matches that width from the
                // circle's centre line at y 42 down to y 82. Corner radius 0 keeps its top edge
                // flush under the dome, and the three circles along y 82 to 85 round off the hem.
                out.add(circle(WHITE, 50, 42, 28));
                out.add(rect(WHITE, 22, 42, 78, 82, 0));
                out.add(circle(WHITE, 31, 82, 9));
                out.add(circle(WHITE, 50, 85, 9));
                out.add(circle(WHITE, 69, 82, 9));
                out.add(oval(DARK, 38, 46, 5.5f, 8));
                out.add(oval(DARK, 62, 46, 5.5f, 8));
                out.add(circle(WHITE, 39.5f, 43.5f, 1.8f));
                out.add(circle(WHITE, 63.5f, 43.5f, 1.8f));
                out.add(oval(DARK, 50, 64, 7, 8));
                out.add(circle(PINK, 29, 58, 5));
                out.add(circle(PINK, 71, 58, 5));
                return out;
            case 21: // astronauta
                out.add(oval(GRAY, 50, 52, 34, 36));
                // The navy visor is inset 3 units on every side of the dark frame (26 to 29, 36 to
                // 39, 74 to 71, 68 to 65), and its corner radius drops by the same 3 (15 to 12),
                // leaving an even rim.
                out.add(rect(DARK, 26, 36, 74, 68, 15));
                out.add(rect(NAVY, 29, 39, 71, 65, 12));
                out.add(oval(BLUE, 40, 46, 6, 4));
                out.add(circle(WHITE, 62, 58, 2.6f));
                out.add(circle(RED, 22, 56, 4.5f));
                out.add(circle(RED, 78, 56, 4.5f));
                return out;
            case 22: // cohete
                // The fins are drawn before the body oval so the body covers their inner corners;
                // the nose cone follows the body.
                out.add(tri(RED, 28, 68, 14, 90, 38, 80));
                out.add(tri(RED, 72, 68, 86, 90, 62, 80));
                out.add(oval(WHITE, 50, 52, 20, 38));
                out.add(tri(RED, 33, 28, 67, 28, 50, 4));
                out.add(circle(DARK, 50, 44, 11));
                out.add(circle(CYAN, 50, 44, 8));
                out.add(circle(WHITE, 53, 41, 2.4f));
                // A yellow flame inside a larger orange one; the outer flame's tip reaches y 99,
                // at the bottom edge of the canvas.
                out.add(tri(ORANGE, 40, 86, 60, 86, 50, 99));
                out.add(tri(YELLOW, 45, 86, 55, 86, 50, 95));
                return out;
            case 23: // helado
            // This branch also serves any value ProfileLogic.mod might return outside 0 to 22, so
            // ops never returns an empty list.
            default:
                out.add(tri(TAN, 30, 56, 70, 56, 50, 96));
                // Four brown lines in two crossing pairs draw the waffle pattern on the cone and
                // must come before the scoops that hide the cone's top.
                out.add(line(BROWN, 36, 62, 56, 86, 2.2f));
                out.add(line(BROWN, 64, 62, 44, 86, 2.2f));
                out.add(line(BROWN, 36, 62, 44, 86, 2.2f));
                out.add(line(BROWN, 64, 62, 56, 86, 2.2f));
                out.add(circle(PINK, 50, 40, 22));
                out.add(circle(MINT, 33, 50, 14));
                out.add(circle(CREAM, 67, 50, 14));
                out.add(circle(DARK, 42, 40, 3));
                out.add(circle(DARK, 58, 40, 3));
                out.add(arc(DARK, 50, 44, 6, 25, 130, 2.5f));
                // The cherry comes after the scoops so it sits on top, with its stem drawn from
                // the cherry upward.
                out.add(circle(RED, 52, 16, 6));
                out.add(line(GREEN, 52, 12, 58, 4, 2.4f));
                return out;
        }
    }

    /**
     * Every filled factory sets fill to true and stroke to 0, so only ARC and LINE ops carry a
     * stroke width.
     */
    private static Op circle(int color, float cx, float cy, float r) {
        return new Op(CIRCLE, color, true, 0, cx, cy, r);
    }

    private static Op oval(int color, float cx, float cy, float rx, float ry) {
        return new Op(OVAL, color, true, 0, cx, cy, rx, ry);
    }

    /**
     * Takes two opposite corners plus a corner radius; radius 0 is used for a square-cornered
     * shape, as in case 20.
     */
    private static Op rect(int color, float x1, float y1, float x2, float y2,
                           float r) {
        return new Op(RECT, color, true, 0, x1, y1, x2, y2, r);
    }

    private static Op tri(int color, float x1, float y1, float x2, float y2,
                          float x3, float y3) {
        return new Op(TRI, color, true, 0, x1, y1, x2, y2, x3, y3);
    }

    /**
     * Produces an unfilled, stroked op and packs its five numbers into v in parameter order.
     */
    private static Op arc(int color, float cx, float cy, float rx, float ry,
                          float startDeg, float stroke) {
        return new Op(ARC, color, false, stroke, cx, cy, rx, ry, startDeg);
    }

    /**
     * Stroked like arc, with no fill; the width is stored in Op.stroke and not in v.
     */
    private static Op line(int color, float x1, float y1, float x2, float y2,
                           float stroke) {
        return new Op(LINE, color, false, stroke, x1, y1, x2, y2);
    }

    /**
     * A private constructor prevents instantiation, since every member is static.
     */
    private AvatarArt() {
    }

    static String name(int index) {
        // The order must match the case numbers in ops so that name and ops agree for the same
        // index. Unicode escapes keep the accented letters in the source ASCII.
        final String[] names = {"Sonrisa", "Gafas", "Gui\u00f1o", "Gato",
                "Perro", "Robot", "Panda", "Oso",
                "Alien", "Conejo", "B\u00faho", "Monstruo",
                "Zorro", "Cerdito", "Rana", "Le\u00f3n",
                "Ping\u00fcino", "Pulpo", "Unicornio", "Dinosaurio",
                "Fantasma", "Astronauta", "Cohete", "Helado"};
        // Safe indexing relies on ProfileLogic.mod returning a value in 0..COUNT-1, the same
        // reduction ops uses.
        return names[ProfileLogic.mod(index, COUNT)];
    }
}
