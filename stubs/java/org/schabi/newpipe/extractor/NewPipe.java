/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;

    private NewPipe() {}

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
    }

    public static Downloader getDownloader() { return downloader; }

    public static Localization getPreferredLocalization() { return localization; }
}
