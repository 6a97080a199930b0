/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class ListExtractor {
    public static class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() { return items; }

        public boolean hasNextPage() { return nextPage != null; }

        public Page getNextPage() { return nextPage; }
    }
}
