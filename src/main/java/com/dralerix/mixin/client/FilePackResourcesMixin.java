/*
 * Serves zip-pack resource listings from a cached, sorted list of the archive's file entry names.
 * Per pack type the list is built once from the zip. A binary search then finds the first name at
 * or after the requested prefix, and names are emitted until the prefix stops matching. Each
 * emitted resource looks up its entry only when opened, reopening the archive if it was closed.
 * The original listing runs when optimizations are inactive or FusionPackCompat reports overrides
 * for this pack.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.FusionPackCompat;
import com.dralerix.core.StartupCoordinator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FilePackResources.class)
public abstract class FilePackResourcesMixin {
    @Shadow @Nullable protected abstract ZipFile m_10247_();
    @Shadow @Nullable private ZipFile f_10233_;
    /**
     * Each list holds every file entry name in the archive, not only that type's, sorted so that
     * one prefix forms a contiguous run.
     */
    @Unique private volatile Map<PackType, List<String>> dralerix$entriesByType;

    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$listCachedEntries(PackType type, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        if (!StartupCoordinator.optimizationsActive() || FusionPackCompat.hasOverrides(this)) return;
        ZipFile zip = dralerix$openZip();
        // No usable archive leaves the original listing to run.
        if (zip == null) return;
        String namespaceRoot = type.m_10305_() + "/" + namespace + "/";
        // Example: client resources, namespace minecraft, path textures give namespace root
        // assets/minecraft/ and requested root assets/minecraft/textures/; an empty path lists the
        // whole namespace.
        String requestedRoot = namespaceRoot + (path.isEmpty() ? "" : path + "/");
        List<String> entries = dralerix$entriesByType().computeIfAbsent(type, ignored -> zip.stream()
                .filter(zipEntry -> !zipEntry.isDirectory())
                .map(ZipEntry::getName)
                .sorted()
                .toList());
        // binarySearch returns minus the insertion point minus one when the prefix itself is
        // absent, e.g. -6 becomes 5, the first name sorting at or after the prefix.
        int first = Collections.binarySearch(entries, requestedRoot);
        if (first < 0) first = -first - 1;
        for (int index = first; index < entries.size(); index++) {
            String entry = entries.get(index);
            // Sorted order means the first name without the prefix ends the run.
            if (!entry.startsWith(requestedRoot)) break;
            // The location path is the name after the namespace root; names that don't form a
            // valid location give null and are skipped.
            ResourceLocation location = ResourceLocation.m_214293_(namespace, entry.substring(namespaceRoot.length()));
            if (location != null) output.accept(location, dralerix$openResource(type, location));
        }
        ci.cancel();
    }

    @Unique private ZipFile dralerix$openZip() {
        ZipFile zip = m_10247_();
        // An open archive is returned as is; a closed one has its shadowed field cleared and the
        // getter is asked again, with null returned unless that yields an open archive.
        if (zip == null || dralerix$isOpen(zip)) return zip;
        f_10233_ = null;
        zip = m_10247_();
        return zip != null && dralerix$isOpen(zip) ? zip : null;
    }

    @Unique private IoSupplier<InputStream> dralerix$openResource(PackType type, ResourceLocation location) {
        // The archive and entry are resolved each time the supplier is opened, not when the
        // listing runs, so a missing entry then surfaces as FileNotFoundException.
        return () -> {
            ZipFile zip = dralerix$openZip();
            if (zip == null) throw new FileNotFoundException(location.toString());
            ZipEntry entry = zip.getEntry(type.m_10305_() + "/" + location.m_135827_() + "/" + location.m_135815_());
            if (entry == null) throw new FileNotFoundException(location.toString());
            return zip.getInputStream(entry);
        };
    }

    @Unique private static boolean dralerix$isOpen(ZipFile zip) {
        try {
            // ZipFile.size throws IllegalStateException once the file is closed, which serves as
            // the open check.
            zip.size();
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    @Unique private Map<PackType, List<String>> dralerix$entriesByType() {
        Map<PackType, List<String>> entries = dralerix$entriesByType;
        if (entries != null) return entries;
        // Double-checked creation, paired with the volatile field, so racing threads share one
        // map.
        synchronized (this) {
            if (dralerix$entriesByType == null) dralerix$entriesByType = new ConcurrentHashMap<>();
            return dralerix$entriesByType;
        }
    }
}
