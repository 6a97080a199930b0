/*
 * Fetches the Wikipedia main page with jsoup and prints its title, then the title and absolute
 * link of each news headline.
 */
package org.jsoup.examples;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Wikipedia {

    public static void main(String[] args) throws IOException {

        Document document = Jsoup.connect(args.length > 0 ? args[0] : "https://en.wikipedia.org/").get();
        log(document.title());

        // Selects links inside bold text under the element with id mp-itn; absUrl resolves each
        // relative href.
        Elements newsHeadlines = document.select("#mp-itn b a");
        for (Element headline : newsHeadlines) {
            log("%s\n\t%s", headline.attr("title"), headline.absUrl("href"));
        }
    }

    private static void log(String msg, String... vals) {
        System.out.println(String.format(msg, (Object[]) vals));
    }
}
