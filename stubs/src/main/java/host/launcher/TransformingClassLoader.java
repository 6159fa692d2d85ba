// Stand-in for ModLauncher's transforming class loader: used as the system class loader
// (-Djava.system.class.loader=host.launcher.TransformingClassLoader), it starts Mixin, registers the
// mixin configs that mod files declare and passes every game, mod and test class through Mixin.
package host.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Classes of the JDK and of the launcher's own libraries stay with the parent loader. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.maven.", "org.checkerframework.", "host.launcher."};

    static volatile TransformingClassLoader instance;
    private static volatile List<Path> modFiles;

    private final Object startLock = new Object();
    private volatile boolean started;
    private volatile IMixinTransformer transformer;

    public TransformingClassLoader(ClassLoader parent) {
        super("dralerix-host", parent);
        instance = this;
    }

    /**
     * The mod files of this launch: every class-path root that holds META-INF/mods.toml, then each jar
     * or folder in &lt;gameDir&gt;/mods, in name order.
     */
    public static List<Path> modFiles() {
        List<Path> files = modFiles;
        if (files != null) {
            return files;
        }
        Set<Path> found = new LinkedHashSet<>();
        try {
            ClassLoader loader = instance != null ? instance.getParent() : ClassLoader.getSystemClassLoader();
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                String url = tomls.nextElement().toString();
                String root = url.substring(0, url.length() - "META-INF/mods.toml".length());
                if (root.startsWith("jar:")) {
                    root = root.substring(4, root.length() - 2);
                }
                found.add(Path.of(java.net.URI.create(root)).toAbsolutePath().normalize());
            }
            Path mods = Path.of(System.getProperty("fml.gameDir", ".")).resolve("mods");
            if (Files.isDirectory(mods)) {
                try (Stream<Path> entries = Files.list(mods)) {
                    entries.filter(entry -> Files.isDirectory(entry) || entry.toString().endsWith(".jar"))
                            .sorted().forEach(entry -> found.add(entry.toAbsolutePath().normalize()));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return modFiles = List.copyOf(found);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Unlike ClassLoader's own loadClass, which asks the parent first for every name, only
        // names under these prefixes go to the parent here; any other class is defined by this
        // loader from its own bytes, even one the parent could load, so that game, mod and test
        // classes all pass through Mixin.
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                type = findClass(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes(name);
        start();
        IMixinTransformer mixins = transformer;
        if (mixins != null) {
            // A class with no bytes may be one that Mixin generates, such as a copy of a mixin's
            // inner class.
            bytes = bytes == null
                    ? mixins.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                    : mixins.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** The untransformed bytes of a class, from the class path or a mod file in &lt;gameDir&gt;/mods. */
    byte[] classBytes(String name) {
        try (InputStream input = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    protected URL findResource(String name) {
        for (Path file : modFiles()) {
            try {
                if (Files.isDirectory(file)) {
                    Path resource = file.resolve(name);
                    if (Files.exists(resource)) {
                        return resource.toUri().toURL();
                    }
                } else {
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        if (zip.getEntry(name) != null) {
                            return new URL("jar:" + file.toUri() + "!/" + name);
                        }
                    }
                }
            } catch (IOException ignored) {
                // An unreadable mod file has no resources.
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        URL url = findResource(name);
        // ClassLoader.getResources expects findResources to give every matching resource, but this
        // gives at most one URL: the first mod file, in modFiles() order, that holds the name. The
        // same resource in later mod files is not listed.
        return java.util.Collections.enumeration(url == null ? List.of() : List.of(url));
    }

    /**
     * Starts Mixin once, on the first class this loader defines: registers the configs named by each
     * mod file's manifest (MixinConfigs) and moves Mixin to its DEFAULT phase. Classes that Mixin
     * itself loads while starting are defined untransformed.
     */
    private void start() {
        if (started || Thread.holdsLock(startLock)) {
            return;
        }
        synchronized (startLock) {
            if (started) {
                return;
            }
            try {
                MixinBootstrap.init();
                for (String config : mixinConfigs()) {
                    Mixins.addConfiguration(config);
                }
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
                transformer = HostMixinService.createTransformer();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not start Mixin", exception);
            } finally {
                started = true;
            }
        }
    }

    private static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (Path file : modFiles()) {
            try {
                Manifest manifest = null;
                if (Files.isDirectory(file)) {
                    Path path = file.resolve("META-INF/MANIFEST.MF");
                    if (Files.isRegularFile(path)) {
                        try (InputStream input = Files.newInputStream(path)) {
                            manifest = new Manifest(input);
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(file.toFile())) {
                        manifest = jar.getManifest();
                    }
                }
                String value = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
                if (value != null) {
                    for (String config : value.split(",")) {
                        if (!config.isBlank()) {
                            configs.add(config.trim());
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return configs;
    }
}
