/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public class AudioStream {
    private final String content;
    private final MediaFormat format;
    private final int averageBitrate;
    private final ItagItem itagItem;

    public AudioStream(String content, MediaFormat format, int averageBitrate, ItagItem itagItem) {
        this.content = content;
        this.format = format;
        this.averageBitrate = averageBitrate;
        this.itagItem = itagItem;
    }

    public boolean isUrl() { return true; }

    public String getContent() { return content; }

    public MediaFormat getFormat() { return format; }

    /** In kbit/s. */
    public int getAverageBitrate() { return averageBitrate; }

    public ItagItem getItagItem() { return itagItem; }
}
