/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public class StreamInfo {
    private long duration;
    private StreamType streamType = StreamType.VIDEO_STREAM;
    private String hlsUrl = "";
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<InfoItem> relatedItems = new ArrayList<>();

    /** The streams of a watch link (…?v=ID), from the site's /yt/video answer. */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        // Only a link with a v query parameter is accepted here, and any other link is an
        // IOException; the library also reads forms such as youtu.be links and reports a link it
        // cannot handle with an ExtractionException.
        String id = Uri.parse(url).getQueryParameter("v");
        if (id == null || id.isEmpty()) throw new IOException("no es un enlace de video: " + url);
        JSONObject o = NewPipe.getDownloader().getJson(service.baseUrl() + "/yt/video?id=" + Uri.encode(id));
        StreamInfo info = new StreamInfo();
        info.duration = o.optLong("duration");
        info.streamType = o.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM;
        info.hlsUrl = o.optString("hls").isEmpty() ? "" : service.baseUrl() + o.optString("hls");
        JSONArray list = o.optJSONArray("streams");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            String content = service.baseUrl() + s.optString("url");
            MediaFormat format = MediaFormat.named(s.optString("format"));
            ItagItem itag = new ItagItem(s.optInt("bitrate"), s.optLong("size"));
            switch (s.optString("kind")) {
                case "audio":
                    info.audioStreams.add(new AudioStream(content, format, s.optInt("bitrate") / 1000, itag));
                    break;
                case "video":
                    info.videoOnlyStreams.add(new VideoStream(content, format, true, s.optInt("height"),
                            s.optString("codec"), s.optInt("bitrate"), itag));
                    break;
                default:
                    info.videoStreams.add(new VideoStream(content, format, false, s.optInt("height"),
                            s.optString("codec"), s.optInt("bitrate"), itag));
            }
        }
        JSONArray related = o.optJSONArray("related");
        for (int i = 0; related != null && i < related.length(); i++) info.relatedItems.add(StreamInfoItem.from(service, related.optJSONObject(i)));
        return info;
    }

    public long getDuration() { return duration; }

    public StreamType getStreamType() { return streamType; }

    public String getHlsUrl() { return hlsUrl; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }

    public List<VideoStream> getVideoStreams() { return videoStreams; }

    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }

    public List<InfoItem> getRelatedItems() { return relatedItems; }
}
