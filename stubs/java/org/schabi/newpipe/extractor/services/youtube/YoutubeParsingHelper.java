/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.localization.Localization;

public final class YoutubeParsingHelper {
    private YoutubeParsingHelper() {}

    /** Links the site marks as served for the visionOS client carry c=VISIONOS. */
    public static boolean isVisionOsStreamingUrl(String url) {
        return url != null && url.contains("c=VISIONOS");
    }

    public static String getVisionOsUserAgent(Localization localization) {
        String lang = localization == null ? "es" : localization.getLanguageCode();
        return "Mozilla/5.0 (Apple Vision Pro; visionOS 2.0; " + lang + ")";
    }
}
