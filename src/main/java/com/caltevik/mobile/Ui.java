package com.caltevik.mobile;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * Efecto de toque (ripple) reutilizable para botones creados a mano.
 *
 * Lo aplica como foreground, con una máscara de esquinas redondeadas.
 */
final class Ui {

    private Ui() {}

    /**
     * Replaces any foreground the view already has. The radius is scaled by density, e.g. 12 dp
     * becomes 36 px at density 3.
     */
    static void press(View view, int cornerRadiusDp) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF); // ripple defines el color real; la máscara solo dice dónde
        mask.setCornerRadius(cornerRadiusDp * density);
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), null, mask));
    }
}
