// Stand-in for Forge's RegistryObject (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A reference to a value by name within a registry that must exist, Forge's or built in. */
public final class RegistryObject<T> {
    private final ResourceLocation name;
    private final ResourceLocation registryName;

    private RegistryObject(ResourceLocation name, ResourceLocation registryName) {
        this.name = name;
        this.registryName = registryName;
    }

    /** A reference to name in the registry registryName; the registry must exist. */
    public static <T> RegistryObject<T> create(ResourceLocation name, ResourceLocation registryName, String modid) {
        if (!registryExists(registryName)) {
            throw new IllegalArgumentException("Mod " + modid + " refers to " + name + " in unknown registry " + registryName);
        }
        return new RegistryObject<>(name, registryName);
    }

    private static boolean registryExists(ResourceLocation registryName) {
        return RegistryManager.ACTIVE.getRegistry(registryName) != null
                || BuiltInRegistries.f_257047_.m_7804_(registryName);
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }
}
