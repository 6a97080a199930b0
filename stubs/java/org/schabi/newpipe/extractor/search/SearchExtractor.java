/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.search;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SearchExtractor extends ListExtractor {
    private final StreamingService service;
    private final String query;
    private final String filter;
    private ListExtractor.InfoItemsPage<InfoItem> initial;

    public SearchExtractor(StreamingService service, String query, String filter) {
        this.service = service;
        this.query = query;
        this.filter = filter;
    }

    public void fetchPage() throws IOException {
        initial = getPage(new Page(service.baseUrl() + "/yt/search?q=" + Uri.encode(query)
                + "&filter=" + Uri.encode(filter) + "&page=0"));
    }

    public ListExtractor.InfoItemsPage<InfoItem> getInitialPage() {
        return initial;
    }

    public ListExtractor.InfoItemsPage<InfoItem> getPage(Page page) throws IOException {
        JSONObject answer = NewPipe.getDownloader().getJson(page.getUrl());
        JSONArray found = answer.optJSONArray("items");
        List<InfoItem> items = new ArrayList<>();
        for (int i = 0; found != null && i < found.length(); i++) items.add(StreamInfoItem.from(service, found.optJSONObject(i)));
        String next = answer.optString("next", "");
        return new ListExtractor.InfoItemsPage<>(items, next.isEmpty() ? null : new Page(service.baseUrl() + next));
    }
}
