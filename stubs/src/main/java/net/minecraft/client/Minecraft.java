// Stand-in for Minecraft's client class (1.20.1, as Forge patches it): only what Dralerix and the stand-in start use.
package net.minecraft.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.common.ForgeI18n;
import net.minecraftforge.resource.PathPackResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client. Its constructor starts mod loading, builds the packs (vanilla from
 * &lt;gameDir&gt;/vanilla, the mods' packs joined as mod_resources, then each zip or folder in
 * &lt;gameDir&gt;/resourcepacks) and starts the first resource reload under the loading overlay.
 * run() is the game loop: it runs the game-thread tasks and renders frames; when the reload is done
 * mod loading completes and the title screen opens, shown for one second before the loop ends.
 */
public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final int GUI_WIDTH = 854;
    private static final int GUI_HEIGHT = 480;
    private static final int TITLE_FRAMES = 20;
    private static final long FRAME_MILLIS = 50L;

    /** font. */
    public final Font f_91062_;
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService backgroundExecutor;
    private final ReloadableResourceManager resourceManager;
    private LoadingOverlay overlay;
    private boolean running = true;
    private int titleFrames;

    public Minecraft(GameConfig gameConfig) {
        this.f_91062_ = new Font();
        // The pool is capped at four threads, all named Worker-Main. The game's own background
        // executor allows up to the processor count minus one, bounded only by its thread limit,
        // and numbers each worker's name.
        this.backgroundExecutor = Executors.newFixedThreadPool(
                Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)), runnable -> {
                    Thread thread = new Thread(runnable, "Worker-Main");
                    thread.setDaemon(true);
                    return thread;
                });
        this.resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        ClientModLoader.begin();
        // Only these three listeners are registered, and each one only reads bytes and logs a
        // count. The game's managers also decode, stitch and upload what they read, and the game
        // registers many other listeners besides these.
        resourceManager.registerReloadListener(new Loader("LanguageManager", Minecraft::readLanguages, Minecraft::applyLanguages));
        resourceManager.registerReloadListener(new Loader("TextureManager", Minecraft::readTextures,
                textures -> LOGGER.info("Loaded {} textures", textures.size())));
        resourceManager.registerReloadListener(new Loader("ModelManager", Minecraft::readModels,
                models -> LOGGER.info("Loaded {} block states and models", models.size())));

        List<PackResources> packs = new ArrayList<>();
        packs.add(new VanillaPackResources(gameConfig.gameDirectory.resolve("vanilla")));
        packs.add(ClientModLoader.buildModResources());
        packs.addAll(resourcePacks(gameConfig.gameDirectory.resolve("resourcepacks")));
        this.overlay = new LoadingOverlay(this, resourceManager.createReload(backgroundExecutor, this,
                CompletableFuture.completedFuture(Unit.INSTANCE), packs), this::onGameLoadFinished);
    }

    public ReloadableResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public void setOverlay(LoadingOverlay overlay) {
        this.overlay = overlay;
    }

    /** Runs the task on the game thread, at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void run() {
        while (running) {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
                task.run();
            }
            // The GUI is a fixed 854 by 480 on every frame, whereas the game sizes it from the
            // window and its GUI scale.
            GuiGraphics graphics = new GuiGraphics(GUI_HEIGHT);
            if (screen != null) {
                screen.render(graphics, 0, 0, 0.0F);
            }
            if (overlay != null) {
                overlay.render(graphics, 0, 0, 0.0F);
            }
            // The game keeps its title screen open until the player quits. Here the loop stops
            // after 20 title frames, which is about one second at the fixed 50 ms sleep below; the
            // game paces frames with its frame-rate limit instead.
            if (screen instanceof TitleScreen && ++titleFrames >= TITLE_FRAMES) {
                running = false;
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                running = false;
            }
        }
        backgroundExecutor.shutdown();
    }

    private void onGameLoadFinished(Optional<Throwable> failure) {
        failure.ifPresent(exception -> LOGGER.error("Resource reload failed", exception));
        if (ClientModLoader.completeModLoading()) {
            running = false;
            return;
        }
        setScreen(new TitleScreen());
    }

    private static List<PackResources> resourcePacks(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.sorted().<PackResources>map(entry -> Files.isDirectory(entry)
                    ? new PathPackResources("file/" + entry.getFileName(), false, entry)
                    : new FilePackResources("file/" + entry.getFileName(), entry.toFile(), false)).toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Each namespace's lang/en_us.json. */
    private static Map<ResourceLocation, byte[]> readLanguages(ResourceManager resources) {
        Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();
        for (String namespace : resources.getNamespaces()) {
            ResourceLocation location = new ResourceLocation(namespace, "lang/en_us.json");
            resources.getResource(location).ifPresent(resource -> files.put(location, read(resource)));
        }
        return files;
    }

    private static void applyLanguages(Map<ResourceLocation, byte[]> files) {
        Map<String, String> translations = new HashMap<>();
        files.values().forEach(bytes -> JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject()
                .entrySet().forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString())));
        ForgeI18n.loadLanguageData(translations);
        LOGGER.info("Loaded {} translations from {} language files", translations.size(), files.size());
    }

    /** Every texture, with its metadata (.png.mcmeta) read as the atlas does for animations. */
    private static Map<ResourceLocation, byte[]> readTextures(ResourceManager resources) {
        Map<ResourceLocation, byte[]> textures = new LinkedHashMap<>();
        resources.listResources("textures", location -> location.m_135815_().endsWith(".png")).forEach((location, resource) -> {
            try {
                if (resource.metadata().getSection("animation").isPresent()) {
                    LOGGER.debug("Animated texture {}", location);
                }
            } catch (IOException exception) {
                LOGGER.warn("Invalid metadata of texture {}", location, exception);
            }
            textures.put(location, read(resource));
        });
        return textures;
    }

    /** Every block state and model, and each model's parent, looked up wherever it lies. */
    private static Map<ResourceLocation, byte[]> readModels(ResourceManager resources) {
        Map<ResourceLocation, byte[]> models = new LinkedHashMap<>();
        resources.listResources("blockstates", location -> location.m_135815_().endsWith(".json"))
                .forEach((location, resource) -> models.put(location, read(resource)));
        Map<ResourceLocation, Resource> listed = resources.listResources("models", location -> location.m_135815_().endsWith(".json"));
        List<ResourceLocation> pending = new ArrayList<>(listed.keySet());
        Set<ResourceLocation> seen = new HashSet<>();
        while (!pending.isEmpty()) {
            ResourceLocation location = pending.remove(pending.size() - 1);
            if (!seen.add(location)) {
                continue;
            }
            Optional<Resource> resource = listed.containsKey(location) ? Optional.of(listed.get(location)) : resources.getResource(location);
            if (resource.isEmpty()) {
                LOGGER.warn("Missing model {}", location);
                continue;
            }
            byte[] bytes = read(resource.get());
            models.put(location, bytes);
            JsonElement parent = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject().get("parent");
            ResourceLocation parentId = parent == null ? null : ResourceLocation.m_135820_(parent.getAsString());
            if (parentId != null) {
                pending.add(new ResourceLocation(parentId.m_135827_(), "models/" + parentId.m_135815_() + ".json"));
            }
        }
        return models;
    }

    private static byte[] read(Resource resource) {
        try (InputStream input = resource.open()) {
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Stand-in for the game's language, texture and model managers: reads its resources in the
     * background, then applies them on the game thread once every listener is prepared.
     */
    private record Loader(String name, Function<ResourceManager, Map<ResourceLocation, byte[]>> prepare,
                          Consumer<Map<ResourceLocation, byte[]>> apply) implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager resourceManager,
                                               ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                               Executor backgroundExecutor, Executor gameExecutor) {
            return CompletableFuture.supplyAsync(() -> prepare.apply(resourceManager), backgroundExecutor)
                    .thenCompose(barrier::wait)
                    .thenAcceptAsync(apply, gameExecutor);
        }

        @Override
        public String m_7812_() {
            return name;
        }
    }
}
