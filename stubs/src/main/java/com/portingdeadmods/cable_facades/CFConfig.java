// Stand-in for Cable Facades' CFConfig (1.20.1): downloadListFromGithub only.
package com.portingdeadmods.cable_facades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CFConfig {
    private CFConfig() {
    }

    /**
     * Downloads the entries of one list ("whitelist", "blacklist", "zfighting") from
     * {@code <cable_facades.lists.url><listType>.txt}, one per line; empty when the property is
     * unset or the download fails.
     */
    public static List<String> downloadListFromGithub(String listType) {
        List<String> entries = new ArrayList<>();
        String base = System.getProperty("cable_facades.lists.url");
        if (base == null) {
            return entries;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new URL(base + listType + ".txt").openStream(), StandardCharsets.UTF_8))) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(entries::add);
        } catch (IOException exception) {
            entries.clear();
        }
        return entries;
    }
}
