// Stand-in for Minecraft's ReloadInstance (1.20.1): only what Dralerix and the stand-in client use.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    /** done: completes when every listener has finished, exceptionally when one failed. */
    CompletableFuture<?> m_7237_();

    default boolean isDone() {
        return m_7237_().isDone();
    }

    /** Rethrows the failure of a failed reload. */
    default void checkExceptions() {
        if (m_7237_().isCompletedExceptionally()) {
            m_7237_().join();
        }
    }
}
