/*
 * Checks FusionPackCompat against small pack-like classes. hasOverrideField is true only when an
 * object has a non-null field named exactly overridesFolder or fusion$overridesFolderRoot,
 * declared on its class or a superclass. hasOverrides returns false whenever no mod with id fusion
 * is loaded, even for a pack that has such a field, and for null.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FusionPackCompatTest {
    static class ZipPack {
        /**
         * While null, this counts as no override; the same object reads true once the field is
         * set.
         */
        Object overridesFolder;
    }

    /** A field as Mixin may rename it when it merges Fusion's field into a pack class. */
    static class PathPack {
        Path fusion$overridesFolderRoot;
    }

    static class ForgePack extends PathPack {
        /**
         * The Fusion field is inherited from PathPack, so the lookup must walk superclasses. This
         * similarly named field must not count.
         */
        String overridesFolderNameBackup = "not Fusion's";
    }

    static class PlainPack {
        /**
         * The name only begins with overridesFolder, and a non-null value still does not match.
         */
        Object overridesFolderX = "not Fusion's";
    }

    @Test
    void readsFusionFieldsOverTheClassHierarchy() {
        ZipPack zip = new ZipPack();
        assertFalse(FusionPackCompat.hasOverrideField(zip));
        zip.overridesFolder = new Object();
        assertTrue(FusionPackCompat.hasOverrideField(zip));

        ForgePack forge = new ForgePack();
        assertFalse(FusionPackCompat.hasOverrideField(forge));
        forge.fusion$overridesFolderRoot = Path.of("overrides");
        assertTrue(FusionPackCompat.hasOverrideField(forge));
        assertFalse(FusionPackCompat.hasOverrideField(new PlainPack()));
    }

    @Test
    void withoutFusionNoPackHasOverrides() {
        // The test game directory installs no mod with id fusion.
        assertFalse(CompatibilityManager.isLoaded("fusion"));
        ZipPack zip = new ZipPack();
        zip.overridesFolder = new Object();
        assertFalse(FusionPackCompat.hasOverrides(zip));
        // A null pack gives false rather than an exception.
        assertFalse(FusionPackCompat.hasOverrides(null));
    }
}
