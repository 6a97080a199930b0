/*
 * Checks that downloading an episode stores a file with the same length as the stub clip but
 * different bytes. It then checks that a loopback URL serves the file back whole and by range.
 * Finally it opens the episode from the list and checks that the player gets the download id and
 * that the stub server logs no streaming request for it.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeDownloadTest {

    @After
    public void closePlayer() throws Exception {
        Host.closeOpened();
    }

    /**
     * Fetches the URL whole or, with a Range header, in part; the expected status is 200 without a
     * range and 206 with one, so a server that ignores the range fails here before any body is
     * compared.
     */
    private static byte[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadedEpisodeIsStoredEncryptedAndPlaysItsLocalCopy() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, "Series", "Drama", "El Faro", "Descargar");
        Host.settle(3000);
        assertNotNull(Host.find(a, "Descargado", false));

        byte[] original = Files.readAllBytes(Paths.get("stubs/data/media/clip.mp4"));
        DownloadManager downloads = DownloadManager.get(a);
        byte[] stored = Files.readAllBytes(downloads.file("30001").toPath());
        assertEquals(original.length, stored.length);
        // Equal length but unequal content: the stored file is not a plain copy of the clip, yet
        // the loopback URL must return the original bytes.
        assertFalse(Arrays.equals(original, stored));
        String local = downloads.localUrl("30001");
        assertTrue(local.startsWith("http://127.0.0.1:"));
        assertArrayEquals(original, get(local, null));
        // The header range is inclusive, so bytes=1000-1999 is 1000 bytes, matching copyOfRange
        // with its exclusive end 2000.
        assertArrayEquals(Arrays.copyOfRange(original, 1000, 2000), get(local, "bytes=1000-1999"));

        // Log lines before this index belong to the download itself; only the lines added after
        // the tap are checked for a stream request.
        int opened = Host.server().log.size();
        Host.tap(a, "El Faro - T1E1 - Llegada");
        PlayerActivity p = Host.opened(a, 8000);
        assertTrue(p.getIntent().getStringExtra("episodes").contains("\"download\":\"30001\""));
        for (String line : Host.server().log.subList(opened, Host.server().log.size())) {
            assertFalse(line, line.startsWith("stream series 30001"));
        }
    }
}
