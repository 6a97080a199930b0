/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4"), M4A("m4a"), WEBM("webm"), WEBMA("webm");

    public final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() { return suffix; }

    /** The format the site names, or null. */
    public static MediaFormat named(String name) {
        for (MediaFormat f : values()) if (f.name().equalsIgnoreCase(name)) return f;
        return null;
    }
}
