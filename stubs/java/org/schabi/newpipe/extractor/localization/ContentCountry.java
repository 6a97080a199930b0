/*
 * Stand-in for the NewPipe extractor (called members only): it reads the video-site stand-in
 * (setting caltevik.video) through the Downloader the app hands to NewPipe.init.
 */
package org.schabi.newpipe.extractor.localization;

public class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() { return countryCode; }
}
