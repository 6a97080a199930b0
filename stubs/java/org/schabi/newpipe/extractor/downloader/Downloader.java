/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;

    public Response get(String url) throws IOException {
        return execute(new Request("GET", url, Collections.emptyMap(), null));
    }

    /** GET of a JSON answer from the site; an error status becomes an IOException. */
    public JSONObject getJson(String url) throws IOException {
        Response r = get(url);
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode() + " " + r.responseMessage());
        try {
            return new JSONObject(r.responseBody());
        } catch (Exception e) {
            throw new IOException("respuesta ilegible", e);
        }
    }
}
