// Stand-in for Minecraft's ResourceLocation (1.20.1): only what Dralerix uses.
package net.minecraft.resources;

import javax.annotation.Nullable;

/**
 * A namespaced id "namespace:path". The namespace may hold [a-z0-9_.-], the path also '/'.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String f_135804_;
    private final String f_135805_;

    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // Throws IllegalArgumentException here, while Minecraft throws its own
            // ResourceLocationException, so code that catches only that type will not catch this.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.f_135804_ = namespace;
        this.f_135805_ = path;
    }

    /** "ns:path"; without a colon (or with an empty namespace) the namespace is minecraft. */
    public ResourceLocation(String location) {
        this(namespaceOf(location), pathOf(location));
    }

    public String m_135827_() {
        return f_135804_;
    }

    public String m_135815_() {
        return f_135805_;
    }

    /** tryBuild: null when the namespace or path is invalid. */
    @Nullable
    public static ResourceLocation m_214293_(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    /** tryParse: null when the text is not a valid location. */
    @Nullable
    public static ResourceLocation m_135820_(String location) {
        return location == null ? null : m_214293_(namespaceOf(location), pathOf(location));
    }

    private static String namespaceOf(String location) {
        int colon = location.indexOf(':');
        return colon >= 1 ? location.substring(0, colon) : "minecraft";
    }

    private static String pathOf(String location) {
        int colon = location.indexOf(':');
        return colon >= 0 ? location.substring(colon + 1) : location;
    }

    private static boolean isValidNamespace(String namespace) {
        return namespace != null && namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.'
                || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    private static boolean isValidPath(String path) {
        return path != null && path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/'
                || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation location
                && f_135804_.equals(location.f_135804_) && f_135805_.equals(location.f_135805_);
    }

    @Override
    public int hashCode() {
        return 31 * f_135804_.hashCode() + f_135805_.hashCode();
    }

    @Override
    public String toString() {
        return f_135804_ + ":" + f_135805_;
    }

    @Override
    public int compareTo(ResourceLocation other) {
        // Orders by namespace first; Minecraft's ResourceLocation compares the path first and the
        // namespace only on a tie, so sorted maps and sets iterate in a different order here.
        int byNamespace = f_135804_.compareTo(other.f_135804_);
        return byNamespace != 0 ? byNamespace : f_135805_.compareTo(other.f_135805_);
    }
}
