/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4, M4A, WEBM;

    /** The format the site names, or null. */
    public static MediaFormat named(String name) {
        for (MediaFormat f : values()) if (f.name().equalsIgnoreCase(name)) return f;
        return null;
    }
}
