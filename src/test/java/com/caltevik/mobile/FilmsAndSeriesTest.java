/*
 * Drives the film and series screens through Host and checks what the player gets in its intent
 * and shows on screen. A film watched for a few seconds reopens at its saved position. A chosen
 * episode opens at its index and can move on to the next one.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilmsAndSeriesTest {

    @After
    public void closePlayer() throws Exception {
        Host.closeOpened();
    }

    /** Segundos de "mm:ss / mm:ss" en la pantalla del reproductor. */
    private static int shownSeconds(PlayerActivity p) {
        for (String line : Host.texts(p.getWindow().getDecorView()).split("\n")) {
            if (line.matches("\\d\\d:\\d\\d / \\d\\d:\\d\\d")) {
                // The line has a fixed width, so characters 0-1 are the elapsed minutes and 3-4
                // the seconds; "02:05 / 45:00" gives 2 * 60 + 5 = 125.
                return Integer.parseInt(line.substring(0, 2)) * 60 + Integer.parseInt(line.substring(3, 5));
            }
        }
        throw new AssertionError("sin tiempo en pantalla");
    }

    @Test
    public void filmResumesWhereItWasLeft() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, "Películas", "Acción", "Persecución Final");
        PlayerActivity first = Host.opened(a, 8000);
        assertTrue(first.getIntent().getStringExtra("suggestions").contains("Rescate en la Montaña"));
        // Positions are in milliseconds, as the check of resumePosition against 3000 and of the
        // screen against 3 seconds shows; four seconds of play leaves one second of margin.
        Host.settle(4000);
        Host.closeOpened();
        // The lookup comes after closeOpened has paused, stopped and destroyed the player and
        // waited, so it sees the state left by that stop.
        JSONObject saved = new ViewingState(a, "").findHistory(new JSONObject().put("stream_id", 1001), "movie");
        assertTrue(saved.optLong("position") >= 3000);

        Host.tap(a, "Persecución Final");
        PlayerActivity again = Host.opened(a, 8000);
        assertTrue(again.getIntent().getLongExtra("resumePosition", 0) >= 3000);
        assertTrue(shownSeconds(again) >= 3);
    }

    @Test
    public void seriesOpensTheChosenEpisodeAndMovesToTheNext() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, "Series", "Drama", "El Faro", "El Faro - T1E2 - La tormenta");
        PlayerActivity p = Host.opened(a, 8000);
        // Indexes count from zero, so T1E2 is 1; the default -1 makes a missing extra fail.
        assertEquals(1, p.getIntent().getIntExtra("episodeIndex", -1));
        assertTrue(Host.texts(p.getWindow().getDecorView()).contains("La tormenta"));
        Host.tap(p, "Siguiente capítulo");
        Host.settle(1500);
        assertTrue(Host.texts(p.getWindow().getDecorView()).contains("Regreso"));
    }
}
