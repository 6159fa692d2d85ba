// Stand-in for Forge's ModFileInfo: what a mod file's META-INF/mods.toml declares (its mods and their
// dependencies), read with a small line parser that knows the tables and keys mods.toml uses here.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModFileInfo implements IModFileInfo {
    public record ModInfo(String getModId, String version) implements IModInfo {
    }

    public record Dependency(String owner, String modId, boolean mandatory) {
    }

    private final IModFile file;
    private final List<IModInfo> mods;
    private final List<Dependency> dependencies;

    private ModFileInfo(IModFile file, List<IModInfo> mods, List<Dependency> dependencies) {
        this.file = file;
        this.mods = List.copyOf(mods);
        this.dependencies = List.copyOf(dependencies);
    }

    static ModFileInfo parse(IModFile file, String toml) {
        List<Map<String, String>> mods = new ArrayList<>();
        List<Map<String, String>> dependencies = new ArrayList<>();
        Map<String, String> table = new HashMap<>();
        // Read line by line, not as TOML: multi-line strings, arrays and a # comment after a value
        // are not understood, unlike Forge's full TOML parsing.
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[[mods]]")) {
                mods.add(table = new HashMap<>());
            } else if (line.startsWith("[[dependencies.")) {
                dependencies.add(table = new HashMap<>());
                table.put("owner", line.substring("[[dependencies.".length(), line.indexOf("]]")));
            } else if (line.startsWith("[")) {
                table = new HashMap<>();
            } else if (line.contains("=") && !line.startsWith("#")) {
                String key = line.substring(0, line.indexOf('=')).strip();
                String value = line.substring(line.indexOf('=') + 1).strip();
                table.put(key, value.replaceAll("^\"|\"$", ""));
            }
        }
        List<IModInfo> modInfos = mods.stream()
                .filter(mod -> mod.containsKey("modId"))
                .map(mod -> (IModInfo) new ModInfo(mod.get("modId"), mod.getOrDefault("version", "0")))
                .toList();
        List<Dependency> dependencyInfos = dependencies.stream()
                .filter(dependency -> dependency.containsKey("modId"))
                .map(dependency -> new Dependency(dependency.get("owner"), dependency.get("modId"),
                        Boolean.parseBoolean(dependency.getOrDefault("mandatory", "false"))))
                .toList();
        return new ModFileInfo(file, modInfos, dependencyInfos);
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    @Override
    public String moduleName() {
        // Forge returns the jar's module name here, not the first mod id.
        return mods.isEmpty() ? file.getFileName() : mods.get(0).getModId();
    }

    @Override
    public String versionString() {
        return mods.isEmpty() ? "0" : ((ModInfo) mods.get(0)).version();
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }
}
