package com.caltevik.mobile;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

/** Opciones de Cast que CastContext lee desde el manifiesto: el receptor por defecto. */
public final class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setReceiverApplicationId("CC1AD845").build();
    }
}
