/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

public abstract class InfoItem {
    private final String url;
    private final String name;

    protected InfoItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }
}
