// Stand-in for Ad Astra's StationLoader (1.20.1): init() downloads the radio station list.
package earth.terrarium.adastra.common.utils.radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class StationLoader {
    /** The stations of the last download (one per line of the list); empty before one. */
    public static volatile List<String> stations = List.of();

    private StationLoader() {
    }

    /** Downloads the list from the URL in the system property adastra.stations.url; nothing when unset. */
    public static void init() {
        String url = System.getProperty("adastra.stations.url");
        if (url == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            stations = reader.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        } catch (IOException exception) {
            stations = List.of();
        }
    }
}
