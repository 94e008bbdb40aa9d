// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.impl.networking.client.ClientConnections;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Unit;
import net.minecraft.world.phys.HitResult;

/**
 * The game client. The thread that creates it is the client thread: work handed to execute from
 * other threads waits for the next tick. Packs come from the built-in "vanilla" pack (the
 * game folder's vanilla/ folder), resourcepacks/ and the server's downloaded packs.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    private final Path resourcePackDirectory;
    private final DownloadedPackSource downloadedPackSource = new DownloadedPackSource();
    private final PackRepository resourcePackRepository;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    /** The stand-in client stays in the menus, so the music that fits is the menu's. */
    private final Music situationalMusic = new Music(new SoundEvent(Identifier.withDefaultNamespace("music.menu")));
    /**
     * The window has a fixed 960 by 540 size; the game's window takes its size from the launch
     * settings and from resizing.
     */
    private final Window window = new Window(960, 540);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread = Thread.currentThread();
    private ServerData currentServer;

    /** Host side: starts the client on the game folder, with the options and packs found there. */
    public Minecraft(Path gameDirectory) {
        instance = this;
        this.options = new Options(gameDirectory);
        this.resourcePackDirectory = gameDirectory.resolve("resourcepacks");
        try {
            Files.createDirectories(resourcePackDirectory);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        Path vanilla = gameDirectory.resolve("vanilla");
        this.resourcePackRepository = new PackRepository(
                onLoad -> onLoad.accept(new Pack(
                        new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty()),
                        new PathPackResources.PathResourcesSupplier(vanilla), Component.literal("The default look of Minecraft"),
                        PackCompatibility.COMPATIBLE, true, true)),
                new FolderRepositorySource(resourcePackDirectory, PackSource.DEFAULT),
                downloadedPackSource.createRepositorySource());
        resourcePackRepository.reload();
        List<String> selected = new ArrayList<>(List.of("vanilla"));
        selected.addAll(options.resourcePacks);
        resourcePackRepository.setSelected(selected);
        reloadResourcePacks();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host side: one client tick. */
    public void tick() {
        // Only the start event fires here; Fabric API also fires END_CLIENT_TICK when the game's
        // tick ends, which never happens in this stub.
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        Connection connection = ClientConnections.current();
        if (connection != null) {
            connection.tickClient();
        }
        runTasks();
        if (gui.screen() != null) {
            gui.screen().tick();
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Host side: draws one frame of the screen and overlay and returns what it drew. */
    public GuiGraphicsExtractor renderFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (gui.screen() != null) {
            gui.screen().extractRenderState(graphics, mouseX, mouseY, 0.0F);
        }
        if (gui.overlay() != null) {
            gui.overlay().extractRenderState(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics;
    }

    public void setScreenAndShow(Screen screen) {
        Screen previous = gui.screen();
        if (previous != null && previous != screen) {
            previous.removed();
        }
        gui.setScreen(screen);
        if (screen != null) {
            screen.added();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Rescans the packs and reloads resources from the selected ones. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourcePackRepository.reload();
        // Runnable::run makes the background reload steps run on the calling thread, where the
        // game hands them to its worker threads.
        ReloadInstance reload = resourceManager.createReload(Runnable::run, this::execute,
                CompletableFuture.completedFuture(Unit.INSTANCE), resourcePackRepository.openAllSelected());
        CompletableFuture<Void> finished = new CompletableFuture<>();
        // The future completes normally whatever the overlay reports, so a failed reload neither
        // throws here nor rolls back to the default packs as the game does.
        gui.setOverlay(new LoadingOverlay(this, reload, failure -> finished.complete(null), true));
        return finished;
    }

    public ReloadableResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public Path getResourcePackDirectory() {
        return resourcePackDirectory;
    }

    public DownloadedPackSource getDownloadedPackSource() {
        return downloadedPackSource;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public Music getSituationalMusic() {
        return situationalMusic;
    }

    public Window getWindow() {
        return window;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Host side: the server the client is connecting to. */
    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }
}
