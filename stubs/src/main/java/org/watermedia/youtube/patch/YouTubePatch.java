// Stand-in for the WaterMedia YouTube plugin's YouTubePatch: its downloader's HTTP client only.
package org.watermedia.youtube.patch;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class YouTubePatch {
    public static class WaterMediaDownloader {
        private final HttpClient client;

        public WaterMediaDownloader() {
            this.client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
        }

        /** GETs the URL and returns the body text. */
        public String get(String url) throws IOException, InterruptedException {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
            return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        }
    }
}
