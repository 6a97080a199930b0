/*
 * Loads cover and logo images into an ImageView off the main thread. The URL is normalized,
 * fetched on a shared three-thread pool through ImageFetch, downsampled, then posted back to the
 * UI thread. The view's tag holds the latest requested URL, so a late result for an earlier
 * request never replaces a newer one.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Carga de carátulas y logos en un ImageView, fuera del hilo principal. */
final class Artwork {
    /**
     * Shared by all loads: at most three images are fetched and decoded at once, and the rest wait
     * in the queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);

    private Artwork() {}

    /** Nunca lanza: una imagen que no se puede leer deja la vista como estaba. */
    static void load(final Activity a, final ImageView view, String url, final int size) {
        final String clean = LogoUrl.normalize(url, null);
        if (a == null || view == null || clean.isEmpty()) return;
        view.setTag(clean);
        try {
            IO.execute(() -> {
                ImageFetch.Result r = ImageFetch.fetch(clean, 0, "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
                // Only a retryable failure gets one second attempt, with arguments 1 and a null
                // agent.
                if (r.data == null && r.retryable) r = ImageFetch.fetch(clean, 1, null);
                if (r.data == null) return;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(r.data, 0, r.data.length, o);
                // Doubles the sample while the short side would still reach size. Example:
                // 1000x600 with size 150 gives 600/2=300 (sample 2), 600/4=150 (sample 4), then
                // 600/8=75 stops, so the bitmap is 250x150. A size of 0 or less keeps the full
                // resolution.
                int sample = 1;
                while (size > 0 && Math.min(o.outWidth, o.outHeight) / (sample * 2) >= size) sample *= 2;
                o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                final Bitmap bmp = BitmapFactory.decodeByteArray(r.data, 0, r.data.length, o);
                if (bmp == null) return;
                a.runOnUiThread(() -> {
                    // The tag check drops the bitmap if the view was since reused for another URL.
                    if (clean.equals(view.getTag())) view.setImageBitmap(bmp);
                });
            });
        } catch (Throwable ignored) {
        }
    }
}
