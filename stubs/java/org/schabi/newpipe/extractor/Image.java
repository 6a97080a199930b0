/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

public class Image {
    private final String url;
    private final int height;

    public Image(String url, int height) {
        this.url = url;
        this.height = height;
    }

    public String getUrl() { return url; }

    public int getHeight() { return height; }
}
