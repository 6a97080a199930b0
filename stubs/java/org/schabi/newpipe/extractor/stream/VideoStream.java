/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public class VideoStream {
    private final String content;
    private final MediaFormat format;
    private final boolean videoOnly;
    private final int height;
    private final String codec;
    private final int bitrate;
    private final ItagItem itagItem;

    public VideoStream(String content, MediaFormat format, boolean videoOnly, int height, String codec,
                       int bitrate, ItagItem itagItem) {
        this.content = content;
        this.format = format;
        this.videoOnly = videoOnly;
        this.height = height;
        this.codec = codec;
        this.bitrate = bitrate;
        this.itagItem = itagItem;
    }

    /**
     * Always true in this stub; the library's streams report false when their content is a
     * manifest or other data rather than a URL.
     */
    public boolean isUrl() { return true; }

    public String getContent() { return content; }

    public MediaFormat getFormat() { return format; }

    public boolean isVideoOnly() { return videoOnly; }

    public int getHeight() { return height; }

    public String getCodec() { return codec; }

    /** In bit/s. */
    public int getBitrate() { return bitrate; }

    public ItagItem getItagItem() { return itagItem; }
}
