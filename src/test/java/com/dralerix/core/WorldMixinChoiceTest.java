/*
 * Checks which client mixins the plugin refuses when ModernFix or Lightspeed is reported present,
 * and what a child JVM with a model-risk mod installed prints. The in-process test sets the test
 * overrides and then asks a fresh DralerixMixinPlugin about each name in MIXINS. The overrides are
 * set back to null after each test. The launch test writes its mod and config before starting
 * WorldProbe, because the mixin set is fixed for each JVM.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.mixin.DralerixMixinPlugin;
import com.dralerix.testing.Launches;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin's choices for the model, block-state, shape and registry mixins. */
class WorldMixinChoiceTest {
    private static final List<String> MIXINS = List.of("BlockModelMaterialCacheMixin", "MaterialHashMixin",
            "MultiPartDependenciesMixin", "MultiVariantDependenciesMixin", "SelectorPredicateMixin",
            "StateDefinitionMixin", "ResourceLocationHashMixin", "ShapesMixin", "BlockStateBaseCacheMixin",
            "GameDataBlockCallbacksMixin", "RegistryObjectMixin", "ResourceLocationRegistryMixin");

    @TempDir Path game;

    @AfterEach
    void forgetTestMods() {
        CompatibilityManager.setModernFixPresentForTests(null);
        CompatibilityManager.setLightspeedPresentForTests(null);
    }

    /** The mixins the plugin turns off, given which mods the compatibility checks report. */
    private static List<String> refused(boolean modernFix, boolean lightspeed) {
        // A mod that is not reported is passed as null, the value forgetTestMods restores, and
        // never as false.
        CompatibilityManager.setModernFixPresentForTests(modernFix ? true : null);
        CompatibilityManager.setLightspeedPresentForTests(lightspeed ? true : null);
        DralerixMixinPlugin plugin = new DralerixMixinPlugin();
        Map<String, Boolean> choices = new TreeMap<>();
        for (String mixin : MIXINS) {
            // Each name gets the client mixin package prefix, and the target class name is the
            // fixed string "target".
            choices.put(mixin, plugin.shouldApplyMixin("target", "com.dralerix.mixin.client." + mixin));
        }
        // The TreeMap sorts by name, so each expected list below is alphabetical rather than in
        // MIXINS order.
        return choices.entrySet().stream().filter(choice -> !choice.getValue()).map(Map.Entry::getKey).toList();
    }

    @Test
    void installedModsTurnOffTheOverlappingMixins() {
        assertEquals(List.of(), refused(false, false));
        // Both mods refuse the same five model mixins, from BlockModelMaterialCacheMixin through
        // SelectorPredicateMixin. Neither refuses RegistryObjectMixin or
        // ResourceLocationRegistryMixin.
        assertEquals(List.of("BlockModelMaterialCacheMixin", "BlockStateBaseCacheMixin", "GameDataBlockCallbacksMixin",
                "MaterialHashMixin", "MultiPartDependenciesMixin", "MultiVariantDependenciesMixin",
                "SelectorPredicateMixin"), refused(true, false));
        assertEquals(List.of("BlockModelMaterialCacheMixin", "MaterialHashMixin", "MultiPartDependenciesMixin",
                "MultiVariantDependenciesMixin", "ResourceLocationHashMixin", "SelectorPredicateMixin",
                "ShapesMixin", "StateDefinitionMixin"), refused(false, true));
    }

    @Test
    void modelRiskModTurnsOffModelCachesAndLazyStatesCanBeSwitchedOff() throws Exception {
        Launches.installMod(game, "ctm");
        Launches.configure(game, "lazyBlockStateCache=false");
        // No "shapes" argument is passed, so WorldProbe prints only the modelCaches, lazyStates
        // and bake lines.
        Launches.Result result = Launches.run(game, "com.dralerix.core.WorldProbe", List.of());
        String output = result.output();
        assertEquals(0, result.exitCode(), output);
        // The state cache is built at bake as before: nothing deferred, nothing built later.
        for (String line : List.of("modelCaches=false", "lazyStates=true", "bake=0/0/false")) {
            assertTrue(output.contains(line + System.lineSeparator()), line + " in\n" + output);
        }
    }
}
