/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;

public class StreamInfoItem extends InfoItem {
    private String uploaderName = "";
    private List<Image> thumbnails = new ArrayList<>();
    private long duration;
    private long viewCount;
    private StreamType streamType = StreamType.VIDEO_STREAM;
    private boolean shortFormContent;

    public StreamInfoItem(String url, String name) {
        super(url, name);
    }

    /** An item as the site lists it; its link is the watch page on the real host. */
    public static StreamInfoItem from(StreamingService service, JSONObject o) {
        StreamInfoItem item = new StreamInfoItem("https://www.youtube.com/watch?v=" + o.optString("id"), o.optString("title"));
        item.uploaderName = o.optString("uploader");
        item.thumbnails = images(service, o.optJSONArray("thumbnails"));
        item.duration = o.optLong("duration");
        // A missing views field gives 0 here, whereas the library uses -1 for an unknown view
        // count.
        item.viewCount = o.optLong("views");
        item.streamType = o.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM;
        item.shortFormContent = o.optBoolean("short");
        return item;
    }

    static List<Image> images(StreamingService service, JSONArray list) {
        List<Image> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            out.add(new Image(service.baseUrl() + t.optString("url"), t.optInt("height")));
        }
        return out;
    }

    public String getUploaderName() { return uploaderName; }

    public List<Image> getThumbnails() { return thumbnails; }

    public long getDuration() { return duration; }

    public long getViewCount() { return viewCount; }

    public StreamType getStreamType() { return streamType; }

    public boolean isShortFormContent() { return shortFormContent; }
}
