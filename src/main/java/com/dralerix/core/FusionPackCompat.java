package com.dralerix.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether Fusion (mod id fusion) gave a pack an overrides folder. Fusion's mixins add a field
 * to packs that is non-null when the pack has overrides: overridesFolder on zip packs,
 * overridesFolderRoot on vanilla path packs and overridesFolderName on Forge path packs. Mixin may
 * rename such a field so that it ends in '$' and that name.
 */
public final class FusionPackCompat {
    private static final List<String> FIELD_NAMES =
            List.of("overridesFolder", "overridesFolderRoot", "overridesFolderName");
    /**
     * Fields are searched once per pack class and kept with that class, so later packs of the
     * class skip reflection.
     */
    private static final ClassValue<List<Field>> OVERRIDE_FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            try {
                return overrideFields(type);
            } catch (LinkageError unloadable) {
                // A class whose fields cannot be resolved is treated as having none.
                return List.of();
            }
        }
    };
    /**
     * Only a positive answer is cached, as in CompatibilityManager.
     */
    private static volatile boolean fusionLoaded;

    private FusionPackCompat() {
    }

    /**
     * False without Fusion; with it, true when one of Fusion's fields on the pack is set.
     */
    public static boolean hasOverrides(Object pack) {
        // A null pack is false. Fusion is checked before the fields, so without Fusion no class is
        // ever scanned.
        return pack != null && fusionLoaded() && hasOverrideField(pack);
    }

    /**
     * Reads the pack's Fusion fields, found once per class over its class hierarchy. A field that
     * cannot be read counts as unset.
     */
    static boolean hasOverrideField(Object pack) {
        for (Field field : OVERRIDE_FIELDS.get(pack.getClass())) {
            try {
                if (field.get(pack) != null) {
                    return true;
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        return false;
    }

    private static boolean fusionLoaded() {
        if (fusionLoaded) {
            return true;
        }
        // A false answer is asked again on the next call, so Fusion found loaded later still turns
        // this on.
        if (!CompatibilityManager.isLoaded("fusion")) {
            return false;
        }
        fusionLoaded = true;
        return true;
    }

    private static List<Field> overrideFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks superclasses too, stopping before Object, so a field added to a base pack class is
        // found.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Static and primitive fields are skipped, since only an instance reference can be
                // null or set.
                if (!Modifier.isStatic(field.getModifiers())
                        && !field.getType().isPrimitive()
                        && isOverrideField(field.getName())) {
                    try {
                        // Can throw InaccessibleObjectException under module rules, which the
                        // catch below turns into a skipped field.
                        field.setAccessible(true);
                        fields.add(field);
                    } catch (RuntimeException ignored) {
                        // A field that cannot be opened is skipped.
                    }
                }
            }
        }
        // Immutable, as one list is shared by every pack of the class.
        return List.copyOf(fields);
    }

    private static boolean isOverrideField(String name) {
        for (String fieldName : FIELD_NAMES) {
            // "a$b$overridesFolder" matches, but "myoverridesFolder" does not, because the '$' is
            // required.
            if (name.equals(fieldName) || name.endsWith("$" + fieldName)) {
                return true;
            }
        }
        return false;
    }
}
