// Stand-in for Forge's ModLoader: checks each mod's mandatory dependencies and constructs every class
// annotated with @Mod in the mod files; what fails is thrown together as a LoadingFailedException.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    private ModLoader() {
    }

    public static ModLoader get() {
        return INSTANCE;
    }

    public void constructMods() {
        List<Throwable> errors = new ArrayList<>();
        List<ModFileInfo> files = FMLLoader.getLoadingModList().getModFiles();
        Set<String> loaded = new HashSet<>(Set.of("minecraft", "forge"));
        files.forEach(file -> file.getMods().stream().map(IModInfo::getModId).forEach(loaded::add));
        for (ModFileInfo file : files) {
            for (ModFileInfo.Dependency dependency : file.getDependencies()) {
                // Only presence is checked, with minecraft and forge always counted as present;
                // Forge also checks each dependency's version range.
                if (dependency.mandatory() && !loaded.contains(dependency.modId())) {
                    errors.add(new IllegalStateException("Mod " + dependency.owner() + " requires " + dependency.modId()));
                }
            }
        }
        if (errors.isEmpty()) {
            for (ModFileInfo file : files) {
                for (String className : modClasses(file.getFile().findResource())) {
                    try {
                        Class.forName(className, true, ModLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                        errors.add(exception);
                    }
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new LoadingFailedException(errors);
        }
    }

    private static List<String> modClasses(Path root) {
        List<String> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                try (InputStream input = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(input);
                    boolean[] annotated = new boolean[1];
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            annotated[0] |= MOD_ANNOTATION.equals(descriptor);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                    if (annotated[0]) {
                        classes.add(reader.getClassName().replace('/', '.'));
                    }
                }
            }
        } catch (IOException exception) {
            throw new LoadingFailedException(List.of(exception));
        }
        return classes;
    }
}
