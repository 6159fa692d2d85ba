// Stand-in for Forge's ForgeI18n (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraftforge.common;

import java.util.IllegalFormatException;
import java.util.Map;

/**
 * Translations of the current language, as the game's language files gave them.
 */
public class ForgeI18n {
    private static volatile Map<String, String> i18n = Map.of();

    /** The key's translation formatted with the arguments (%s); the key itself when unknown. */
    public static String parseMessage(String i18nMessage, Object... args) {
        String pattern = i18n.getOrDefault(i18nMessage, i18nMessage);
        try {
            // Formats %s placeholders like String.format; Forge fills {0} placeholders through
            // MessageFormat.
            return String.format(pattern, args);
        } catch (IllegalFormatException malformed) {
            return pattern;
        }
    }

    public static void loadLanguageData(Map<String, String> properties) {
        i18n = Map.copyOf(properties);
    }
}
