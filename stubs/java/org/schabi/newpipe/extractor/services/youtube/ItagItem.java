/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.services.youtube;

public class ItagItem {
    private final int bitrate;
    private final long contentLength;

    public ItagItem(int bitrate, long contentLength) {
        this.bitrate = bitrate;
        this.contentLength = contentLength;
    }

    public int getBitrate() { return bitrate; }

    public long getContentLength() { return contentLength; }
}
