// Stand-in for Minecraft (host, not part of the mod): the client: window, main target, mod loading, world, frame loop.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.input.AimKey;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

import stubhost.ShaderPacks;

/**
 * Runs the client from command-line options. It makes the window and main target, then loads mods,
 * their client config and shaders. A player can join a world holding a gun built from --hold.
 * Frames then loop until the window closes, the game stops or the --frames limit is reached, and
 * the last frame is saved as a screenshot when --screenshot is given.
 */
public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    @Nullable public LocalPlayer f_91074_;
    @Nullable public ClientLevel f_91073_;
    @Nullable public MultiPlayerGameMode f_91072_;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final ResourceProvider resources = ResourceProvider.fromClassLoader(Minecraft.class.getClassLoader());
    private final List<ShaderInstance> modShaders = new ArrayList<>();
    private final String hold;
    /** --turn: degrees of yaw the player turns per tick (the mouse moving), 0 for a still camera. */
    private float turn;
    /** --reloadAt: the frame after which resources reload (as F3+T does), -1 for none. */
    private int reloadAt = -1;
    @Nullable private MinecraftServer server;
    private volatile boolean running = true;
    private float partialTick;
    @Nullable private CompletableFuture<Void> pendingReload;

    private Minecraft(Path gameDir, int width, int height, String hold) {
        instance = this;
        this.f_91069_ = gameDir.toFile();
        this.hold = hold;
        RenderSystem.initRenderThread();
        window = new Window(width, height, "Minecraft 1.20.1 (stand-in)");
        LOGGER.info("GL {} on {}", GL11.glGetString(GL11.GL_VERSION), GL11.glGetString(GL11.GL_RENDERER));
        mainRenderTarget = new RenderTarget(window.m_85441_(), window.m_85442_());
        window.setResizeListener(mainRenderTarget::resize);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.defaultBlendFunc();
        f_91063_ = new GameRenderer(this);
        f_91060_ = new LevelRenderer(this);
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static void runClient(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--aim") || a.equals("--shaderpack")) opts.put(a, "true");
            else if (a.startsWith("--") && i + 1 < args.length) opts.put(a, args[++i]);
            else LOGGER.warn("Ignoring argument {}", a);
        }
        Path gameDir = Path.of(opts.getOrDefault("--gameDir", ".")).toAbsolutePath();
        Files.createDirectories(gameDir);
        int frames = Integer.parseInt(opts.getOrDefault("--frames", "-1"));
        boolean shaderpack = opts.containsKey("--shaderpack");
        String generation = opts.containsKey("--oculus") || shaderpack ? opts.getOrDefault("--oculus", "newly") : null;

        Minecraft mc = new Minecraft(gameDir, Integer.parseInt(opts.getOrDefault("--width", "854")),
                Integer.parseInt(opts.getOrDefault("--height", "480")), opts.getOrDefault("--hold", "tacz:m4a1+tacz:scope_acog_ta31"));
        ModLoader.loadMods();
        ModLoader.loadConfig(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        ShaderPacks.setup(generation, shaderpack);
        mc.loadShaders();
        Screen title = new TitleScreen();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(title));
        if (opts.containsKey("--quickPlaySingleplayer") && mc.f_91073_ == null) {
            mc.m_231466_().m_233133_(title, opts.get("--quickPlaySingleplayer"));
        }
        if (opts.containsKey("--aim")) AimKey.AIM_KEY.m_7249_(true);
        mc.turn = Float.parseFloat(opts.getOrDefault("--turn", "0"));
        mc.reloadAt = Integer.parseInt(opts.getOrDefault("--reloadAt", "-1"));
        mc.run(frames, opts.containsKey("--screenshot") ? Path.of(opts.get("--screenshot")).toAbsolutePath() : null);
    }

    private void run(int maxFrames, @Nullable Path screenshot) throws IOException {
        long last = System.nanoTime();
        float ticks = 0;
        int frame = 0;
        while (running && !window.shouldClose()) {
            // Unlike Minecraft, whose reload refreshes every resource pack in the background, a
            // pending reload here runs synchronously before the frame and only reloads shaders and
            // the Sodium renderer.
            if (pendingReload != null) {
                CompletableFuture<Void> done = pendingReload;
                pendingReload = null;
                reload();
                done.complete(null);
            }
            long now = System.nanoTime();
            ticks += (now - last) / 50_000_000.0F;
            last = now;
            int due = Math.min(10, (int) ticks);
            ticks -= (int) ticks;
            partialTick = ticks;
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
            for (int i = 0; i < due; i++) tick();
            f_91063_.m_109093_(partialTick, now, true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
            frame++;
            if (frame == reloadAt) m_91391_();
            boolean lastFrame = !running || window.shouldClose() || (maxFrames > 0 && frame >= maxFrames);
            if (lastFrame && screenshot != null) {
                Files.createDirectories(screenshot.toAbsolutePath().getParent());
                try (NativeImage image = Screenshot.m_92279_(mainRenderTarget)) {
                    image.m_85056_(screenshot.toFile());
                }
                LOGGER.info("Saved screenshot {}", screenshot);
            }
            mainRenderTarget.m_83938_(window.m_85441_(), window.m_85442_());
            window.updateDisplay();
            if (lastFrame) break;
        }
        LOGGER.info("{} frames, {} world renders", frame, f_91060_.renders);
        ShaderPacks.logRuns();
        leaveWorld();
        window.close();
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) {
            f_91074_.m_8119_();
            f_91074_.m_146922_(f_91074_.m_146908_() + turn);
        }
        if (f_91073_ != null) f_91073_.tick();
        // Unlike Minecraft, where the integrated server ticks on its own thread, the server here
        // ticks inside each client tick, after the player and the level.
        if (server != null) server.tickServer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Built-in shaders, then the mods' through RegisterShadersEvent on the MOD bus. */
    private void loadShaders() {
        try {
            f_91063_.reloadShaders(resources);
        } catch (IOException e) {
            throw new UncheckedIOException("Built-in shaders failed to load", e);
        }
        modShaders.forEach(ShaderInstance::close);
        modShaders.clear();
        List<Pair<ShaderInstance, Consumer<ShaderInstance>>> registered = new ArrayList<>();
        ModLoader.postModEvent(new RegisterShadersEvent(resources, registered));
        for (Pair<ShaderInstance, Consumer<ShaderInstance>> pair : registered) {
            modShaders.add(pair.getLeft());
            pair.getRight().accept(pair.getLeft());
        }
    }

    private void reload() {
        LOGGER.info("Reloading resources");
        loadShaders();
        SodiumWorldRenderer.instance().reload();
    }

    /** Opens the world: integrated server, its SERVER config, the player holding --hold. */
    public void openWorld(String name) {
        if (f_91073_ != null) leaveWorld();
        Path worldDir = f_91069_.toPath().resolve("saves").resolve(name);
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOGGER.info("Opening world {}", worldDir);
        server = new MinecraftServer(worldDir);
        ModLoader.loadConfig(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        Inventory inventory = new Inventory();
        ServerPlayer serverPlayer = new ServerPlayer(server, inventory);
        LocalPlayer player = new LocalPlayer(inventory);
        for (var p : List.of(serverPlayer, player)) {
            // Both players start at 0.5, 64, 0.5 with yaw and pitch 0, not at the level's spawn
            // point as in Minecraft.
            p.m_6034_(0.5, 64.0, 0.5);
            p.m_146922_(0.0F);
            p.m_146926_(0.0F);
            p.m_8119_();
        }
        server.m_6846_().m_11314_().add(serverPlayer);
        f_91072_ = new MultiPlayerGameMode(GameType.SURVIVAL);
        f_91073_ = new ClientLevel();
        f_91074_ = player;
        inventory.f_35977_ = 0;
        inventory.m_6836_(0, buildHeld(hold));
    }

    /** GUN[+ATTACHMENT...] as ids, e.g. tacz:m4a1+tacz:scope_acog_ta31. */
    private static ItemStack buildHeld(String spec) {
        if (spec.isBlank()) return ItemStack.f_41583_;
        String[] parts = spec.split("\\+");
        GunItemBuilder builder = GunItemBuilder.create().setId(new ResourceLocation(parts[0]));
        for (int i = 1; i < parts.length; i++) builder = builder.putAttachment(AttachmentType.SCOPE, new ResourceLocation(parts[i]));
        return builder.setAmmoCount(30).setAmmoInBarrel(true).forceBuild();
    }

    private void leaveWorld() {
        if (f_91073_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ModLoader.unloadConfig(ModConfig.Type.SERVER);
        f_91074_ = null;
        f_91073_ = null;
        f_91072_ = null;
        server = null;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public float m_91296_() {
        return partialTick;
    }

    public Window m_91268_() {
        return window;
    }

    @Nullable
    public MinecraftServer m_91092_() {
        return server;
    }

    public void m_91395_() {
        running = false;
    }

    /** Reloads at the start of the next frame (built-in and mod shaders, chunk programs). */
    public CompletableFuture<Void> m_91391_() {
        if (pendingReload == null) pendingReload = new CompletableFuture<>();
        return pendingReload;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }
}
