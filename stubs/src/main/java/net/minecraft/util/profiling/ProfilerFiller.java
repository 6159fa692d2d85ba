// Stand-in for Minecraft's ProfilerFiller (1.20.1): only what Dralerix and the stand-in reload use.
package net.minecraft.util.profiling;

/**
 * Where a reload step reports its timings; the stand-in reload records none.
 */
public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };
}
