package com.dralerix.compat;

import com.dralerix.DralerixMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Groups ModernFix's top-level model locations by namespace, so narrowing them to what one mod may
 * see asks the namespace predicate once per namespace instead of once per location.
 */
public final class ModelVisibilityIndex {
    private static final String VISIBILITY_TYPE =
            "org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper$UniverseVisibility";
    private static final String RESTRICTED = "SELF_AND_DEPS";
    /** Mods whose bake handlers scan the whole model registry. */
    private static final List<String> KNOWN_SCANNERS = List.of(
            "industrialforegoing", "mekanism", "vampirism", "elevatorid", "cfm", "embers");

    private ModelVisibilityIndex() {
    }

    /** Namespace to its locations, in the order the locations are iterated. */
    public static Map<String, List<ResourceLocation>> build(Iterable<ResourceLocation> locations) {
        Map<String, List<ResourceLocation>> index = new HashMap<>();
        for (ResourceLocation location : locations) {
            // Each list keeps its locations in iteration order. A location given twice is listed
            // twice.
            index.computeIfAbsent(location.m_135827_(), namespace -> new ArrayList<>()).add(location);
        }
        return index;
    }

    /**
     * The locations of every namespace whose first location passes the predicate, which is
     * assumed to look at the namespace only.
     */
    public static Set<ResourceLocation> select(Map<String, List<ResourceLocation>> index,
                                               Predicate<ResourceLocation> predicate) {
        Set<ResourceLocation> selected = new HashSet<>();
        for (List<ResourceLocation> locations : index.values()) {
            // Lists from build are never empty, so get(0) cannot fail for them. A predicate that
            // also looks at the path would decide a whole group from its first location alone.
            if (predicate.test(locations.get(0))) {
                selected.addAll(locations);
            }
        }
        return selected;
    }

    /**
     * A copy of ModernFix's visibility map with the known whole-registry scanners limited to
     * SELF_AND_DEPS; entries already configured are kept. The map's enum is private to ModernFix,
     * so its constant comes from an existing value's class, or else from ModernFix's nested enum.
     */
    public static <V> Map<String, V> restrictKnownScanners(Map<String, V> configuration) {
        V restricted = restrictedValue(configuration);
        if (restricted == null) {
            // With no constant found, the caller's map is returned as is rather than copied.
            return configuration;
        }
        // A copy, so the caller's map is never changed.
        Map<String, V> result = new HashMap<>(configuration);
        for (String modId : KNOWN_SCANNERS) {
            // Mods already listed keep their setting. A mod mapped to null is replaced, as
            // putIfAbsent treats null as absent.
            result.putIfAbsent(modId, restricted);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <V> V restrictedValue(Map<String, V> configuration) {
        Class<?> type = null;
        for (V value : configuration.values()) {
            // getDeclaringClass rather than getClass, so a constant with its own body still yields
            // the enum type.
            if (value instanceof Enum<?> constant) {
                type = constant.getDeclaringClass();
                break;
            }
        }
        try {
            if (type == null) {
                // Reached only when the map holds no enum value, for example when it is empty.
                type = Class.forName(VISIBILITY_TYPE, false, ModelVisibilityIndex.class.getClassLoader());
            }
            // A class without this constant, or one that is not an enum, ends in the warning and a
            // null result.
            return (V) Enum.valueOf((Class) type, RESTRICTED);
        } catch (ClassNotFoundException | LinkageError | IllegalArgumentException | ClassCastException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] ModernFix visibility setting {} not found; model scanners left as configured",
                    RESTRICTED, exception);
            return null;
        }
    }
}
