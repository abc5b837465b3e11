// Stand-in for the host's launcher (host, not part of the mod): Mixin bootstrap and a child-first
// class loader that passes every mod and stand-in class through the Mixin transformer.
package stubhost.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.MixinService;

public final class TransformingLoader extends URLClassLoader {
    static final Logger LOG = LogManager.getLogger("launch");
    static TransformingLoader instance;

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;
    private StubMixinService service;

    private TransformingLoader(URL[] hostRoots, ClassLoader parent) {
        super("transforming", hostRoots, parent);
    }

    /** Sets up Mixin with every config named by a MixinConfigs manifest and returns the loader. */
    public static ClassLoader start() throws Exception {
        ClassLoader app = TransformingLoader.class.getClassLoader();
        // Host roots: class path directories (the stand-in) and jars whose manifest names mixin configs (mods).
        List<URL> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory()) {
                roots.add(file.toURI().toURL());
            }
        }
        Map<String, String> configs = new LinkedHashMap<>();
        for (URL manifestUrl : Collections.list(app.getResources("META-INF/MANIFEST.MF"))) {
            String value;
            try (InputStream in = manifestUrl.openStream()) {
                value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
            }
            if (value == null) {
                continue;
            }
            String url = manifestUrl.toString();
            if (url.startsWith("jar:")) {
                roots.add(new URL(url.substring(4, url.indexOf("!/"))));
            }
            String jar = url.replaceAll(".*/([^/!]+?)(\\.jar)?!/.*", "$1");
            for (String config : value.split(",")) {
                if (!config.isBlank()) {
                    configs.put(config.trim(), jar);
                }
            }
        }
        instance = new TransformingLoader(roots.toArray(new URL[0]), app);

        MixinBootstrap.init();
        configs.keySet().forEach(Mixins::addConfiguration);
        // Names the jar in Mixin's messages ("... from mod taczpip").
        for (Config config : Mixins.getConfigs()) {
            config.getConfig().decorate(FabricUtil.KEY_MOD_ID, configs.get(config.getName()));
        }
        MixinEnvironment env = MixinEnvironment.getDefaultEnvironment();
        // Forge's refmaps keep SRG names under the "searge" context; plain "mappings" is the fallback.
        env.setObfuscationContext("searge");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        StubMixinService service = (StubMixinService) MixinService.getService();
        instance.service = service;
        instance.transformer = service.internal(IMixinTransformerFactory.class).createTransformer();
        LOG.info("Mixin {} ready with configs {}; host roots {}", MixinBootstrap.VERSION, configs.keySet(), roots);
        return instance;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("stubhost.launch.") || name.equals("net.minecraft.client.main.Main")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url == null) {
                    return super.loadClass(name, resolve);
                }
                c = define(name, url);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer mixin = transformer;
        if (mixin != null) {
            try {
                bytes = mixin.transformClassBytes(name, name, bytes);
                List<String> applied = service.applying.remove(name);
                if (applied != null) {
                    LOG.info("Mixins applied to {}: {}", name, applied);
                }
            } catch (Throwable t) {
                // A required injection that missed (or any mixin error) must stop the start, not
                // surface later as a missing class somebody catches.
                LOG.fatal("Mixin failed while transforming {}; aborting start", name, t);
                System.out.flush();
                Runtime.getRuntime().halt(1);
            }
        }
        String s = url.toString();
        String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/"))
                : s.substring(0, s.length() - name.length() - ".class".length());
        try {
            // Unlike URLClassLoader's own loading path, this defines no Package from the jar
            // manifest and records no code signers (the certificate array is null), so classes
            // defined here carry no manifest version data or signers even when taken from a signed
            // jar.
            CodeSource source = new CodeSource(new URL(root), (java.security.cert.Certificate[]) null);
            return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(source, null, this, null));
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
