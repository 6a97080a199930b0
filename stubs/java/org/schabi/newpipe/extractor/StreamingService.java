/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

import org.schabi.newpipe.extractor.search.SearchExtractor;

public class StreamingService {
    /** The site's address; the app's links keep the real host and are read from here. */
    public String baseUrl() {
        return System.getProperty("caltevik.video", "https://www.youtube.com");
    }

    public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter) {
        return new SearchExtractor(this, query, contentFilter.isEmpty() ? "" : contentFilter.get(0));
    }
}
