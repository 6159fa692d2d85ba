package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.testing.Launches;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shape sharing in a child JVM, since completing start-up ends shape sharing for the whole JVM. */
class VoxelShapeStartupTest {
    @TempDir Path game;

    @Test
    void shapesAreSharedUntilStartupCompletesWithinTheCap() throws Exception {
        // The probe runs in its own JVM, so the start-up completion it triggers cannot end shape
        // sharing for other tests.
        Launches.Result result = Launches.run(game, "com.dralerix.core.WorldProbe", List.of(), "shapes");
        String output = result.output();
        assertEquals(0, result.exitCode(), output);
        // In after=3/65537/0/4, the kept box found again is the third hit. The two late quarter
        // boxes bring rejected to four, and completing start-up empties the store.
        for (String line : List.of(
                "boxShared=true", "joinShared=true",
                // hits/misses/entries/rejected: a box and a join found again, two boxes and a join stored
                "counts=2/3/3/0",
                // 65,534 more boxes fill the 65,536 cap; the last two are handed back unstored
                "full=2/65537/65537/2",
                "lateShared=false", "keptShared=true",
                "afterShared=false", "after=3/65537/0/4",
                // the default choices, as WorldMixinChoiceTest's launch with a model-risk mod compares
                "modelCaches=true", "lazyStates=true", "bake=2/1/false")) {
            // Matching up to the line separator keeps "after=3/65537/0/4" from also matching a
            // longer line such as "after=3/65537/0/40".
            assertTrue(output.contains(line + System.lineSeparator()), line + " in\n" + output);
        }
    }
}
