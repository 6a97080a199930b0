/*
 * Runs the Wikipedia example against a local StubServer while capturing System.out as UTF-8, then
 * checks the page title, the line count and one headline with its absolute link.
 */
package org.jsoup.examples;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.StubServer;

public class WikipediaTest {

    @Test
    public void printsTitleAndEachHeadlineWithAbsoluteLink() throws Exception {
        StubServer server = StubServer.start(0);
        PrintStream previous = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true, "UTF-8"));
            Wikipedia.main(new String[]{server.origin() + "/wiki/"});
        } finally {
            // The finally block restores System.out and stops the server even when main throws.
            System.setOut(previous);
            server.stop();
        }
        String[] lines = out.toString("UTF-8").split("\n");
        assertEquals("Wikipedia, the free encyclopedia", lines[0]);
        assertEquals(7, lines.length);
        assertEquals("Comet C/2026 R1", lines[3]);
        // The link line starts with a tab and is resolved against the server origin into an
        // absolute URL.
        assertEquals("\t" + server.origin() + "/wiki/Comet_C-2026_R1", lines[4]);
    }
}
