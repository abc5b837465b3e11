// Stand-in for Forge (host, not part of the mod): finds mods by META-INF/mods.toml, constructs them, registers subscribers, loads configs.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /** The TaCZ stand-in ships no mods.toml of its own; these are its client subscribers. */
    private static final String[] HOST_SUBSCRIBERS = {
            "com.tacz.guns.client.event.CameraSetupEvent",
            "com.tacz.guns.client.event.FirstPersonRenderGunEvent",
            "com.tacz.guns.client.input.AimKey",
    };

    /**
     * Every mod shares this one bus here, so a MOD-bus subscriber of one mod also gets events
     * posted for any other mod. In Forge, each mod container has its own mod event bus.
     */
    static final IEventBus MOD_BUS = new EventBus("MOD");
    static final List<ModConfig> CONFIGS = new ArrayList<>();
    static final Set<String> MOD_IDS = new LinkedHashSet<>(List.of("minecraft", "forge", "tacz"));

    private ModLoader() {
    }

    public static void loadMods() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Set<String> seen = new LinkedHashSet<>();
            for (URL url : Collections.list(cl.getResources("META-INF/mods.toml"))) {
                if (seen.add(url.toString())) {
                    loadModFile(url, cl);
                }
            }
            for (String name : HOST_SUBSCRIBERS) {
                registerSubscriber(Class.forName(name, false, cl), "tacz");
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void loadModFile(URL modsToml, ClassLoader cl) throws IOException, ReflectiveOperationException {
        List<String> modIds = new ArrayList<>();
        try (Reader r = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
            CommentedConfig toml = TomlFormat.instance().createParser().parse(r);
            List<Config> mods = toml.get("mods");
            if (mods != null) {
                mods.forEach(m -> modIds.add(m.get("modId")));
            }
        }
        // Class name -> annotation descriptors found on it, from the bytes (nothing loaded yet).
        Map<String, Set<String>> annotated = new LinkedHashMap<>();
        if (modsToml.openConnection() instanceof JarURLConnection jar) {
            try (JarFile jf = new JarFile(Path.of(jar.getJarFileURL().toURI()).toFile())) {
                for (JarEntry e : Collections.list(jf.entries())) {
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jf.getInputStream(e)) {
                            scan(in.readAllBytes(), annotated);
                        }
                    }
                }
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else {
            Path root;
            try {
                root = Path.of(modsToml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    scan(Files.readAllBytes(p), annotated);
                }
            }
        }
        LOGGER.info("Found mods {} in {}", modIds, modsToml);
        for (String modId : modIds) {
            MOD_IDS.add(modId);
            for (Map.Entry<String, Set<String>> e : annotated.entrySet()) {
                if (!e.getValue().contains(MOD_DESC)) {
                    continue;
                }
                Class<?> modClass = Class.forName(e.getKey(), true, cl);
                if (modId.equals(modClass.getAnnotation(Mod.class).value())) {
                    ModLoadingContext.get().activeModId = modId;
                    modClass.getDeclaredConstructor().newInstance();
                    ModLoadingContext.get().activeModId = "minecraft";
                    LOGGER.info("Constructed mod {} ({})", modId, modClass.getName());
                }
            }
            for (Map.Entry<String, Set<String>> e : annotated.entrySet()) {
                if (e.getValue().contains(SUBSCRIBER_DESC)) {
                    registerSubscriber(Class.forName(e.getKey(), false, cl), modId);
                }
            }
        }
    }

    private static void scan(byte[] bytes, Map<String, Set<String>> out) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor) || SUBSCRIBER_DESC.equals(descriptor)) {
                    out.computeIfAbsent(reader.getClassName().replace('/', '.'), k -> new LinkedHashSet<>()).add(descriptor);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static void registerSubscriber(Class<?> cls, String modId) {
        Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
        // Only subscribers whose value lists Dist.CLIENT get registered, as if this were always a
        // client. Forge checks value against the side it is actually running on, so on a dedicated
        // server it registers the DEDICATED_SERVER subscribers instead.
        if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId)) || !List.of(sub.value()).contains(Dist.CLIENT)) {
            return;
        }
        IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS;
        bus.register(cls);
        LOGGER.debug("Registered {} on the {} bus", cls.getName(), sub.bus());
    }

    public static boolean postModEvent(Event event) {
        return MOD_BUS.post(event);
    }

    public static void loadConfig(ModConfig.Type type, Path dir) {
        for (ModConfig config : CONFIGS) {
            if (config.getType() == type) {
                Path file = dir.resolve(config.getFileName());
                try {
                    config.getSpec().load(file);
                    LOGGER.info("Loaded {} config {}", type.extension(), file);
                } catch (IOException e) {
                    LOGGER.error("Could not load config {}", file, e);
                }
            }
        }
    }

    public static void unloadConfig(ModConfig.Type type) {
        for (ModConfig config : CONFIGS) {
            if (config.getType() == type) {
                config.getSpec().unload();
            }
        }
    }
}
