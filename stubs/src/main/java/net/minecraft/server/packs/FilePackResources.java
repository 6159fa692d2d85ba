// Stand-in for Minecraft's FilePackResources (1.20.1): only what Dralerix uses.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pack in a zip file, opened on first use.
 */
public class FilePackResources implements PackResources {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilePackResources.class);
    private final String packId;
    private final File file;
    @Nullable
    private ZipFile f_10233_;
    private boolean failedToLoad;

    /**
     * isBuiltin is ignored in this stub, while Minecraft's pack keeps it and answers it from
     * isBuiltin().
     */
    public FilePackResources(String packId, File file, boolean isBuiltin) {
        this.packId = packId;
        this.file = file;
    }

    /** getOrCreateZipFile: null when the zip cannot be opened. */
    @Nullable
    private ZipFile m_10247_() {
        if (failedToLoad) {
            return null;
        }
        if (f_10233_ == null) {
            try {
                f_10233_ = new ZipFile(file);
            } catch (IOException exception) {
                LOGGER.error("Failed to open pack {}", file, exception);
                failedToLoad = true;
                return null;
            }
        }
        return f_10233_;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_8017_(String... paths) {
        return entry(String.join("/", paths));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return entry(type.m_10305_() + "/" + location.m_135827_() + "/" + location.m_135815_());
    }

    @Nullable
    private IoSupplier<InputStream> entry(String name) {
        ZipFile zip = m_10247_();
        ZipEntry entry = zip == null ? null : zip.getEntry(name);
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        listResources(type, namespace, path, output);
    }

    /** Scans every entry of the zip for files under the namespace's folder. */
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = m_10247_();
        if (zip == null) {
            return;
        }
        String namespaceRoot = type.m_10305_() + "/" + namespace + "/";
        String requestedRoot = namespaceRoot + (path.isEmpty() ? "" : path + "/");
        zip.stream().filter(entry -> !entry.isDirectory() && entry.getName().startsWith(requestedRoot)).forEach(entry -> {
            ResourceLocation location = ResourceLocation.m_214293_(namespace, entry.getName().substring(namespaceRoot.length()));
            // An entry whose path is not a valid location is dropped silently here; Minecraft logs
            // a warning for it.
            if (location != null) {
                output.accept(location, () -> zip.getInputStream(entry));
            }
        });
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        ZipFile zip = m_10247_();
        if (zip == null) {
            return namespaces;
        }
        String typeRoot = type.m_10305_() + "/";
        zip.stream().map(ZipEntry::getName).filter(name -> name.startsWith(typeRoot)).forEach(name -> {
            String[] parts = name.substring(typeRoot.length()).split("/");
            if (parts.length > 1 && ResourceLocation.m_214293_(parts[0], "") != null) {
                namespaces.add(parts[0]);
            }
        });
        return namespaces;
    }

    @Override
    public String m_5542_() {
        return packId;
    }

    @Override
    public void close() {
        if (f_10233_ != null) {
            try {
                f_10233_.close();
            } catch (IOException ignored) {
            }
            f_10233_ = null;
        }
    }
}
