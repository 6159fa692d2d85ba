// Stand-in for Traveler's Backpack's Supporters (1.20.1): fetchSupporters() downloads the supporter names.
package com.tiviacz.travelersbackpack.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Supporters {
    /** The names of the last download (one per line); empty before one. */
    public static volatile List<String> supporters = List.of();

    private Supporters() {
    }

    /** Downloads from the URL in the system property travelersbackpack.supporters.url; nothing when unset. */
    public static void fetchSupporters() {
        String url = System.getProperty("travelersbackpack.supporters.url");
        if (url == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            supporters = reader.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        } catch (IOException exception) {
            supporters = List.of();
        }
    }
}
