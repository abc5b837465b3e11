/*
 * Chooses which Oculus mixins apply, by package, from two flags set once at load. Mixin calls
 * onLoad before it asks shouldApplyMixin about each mixin, so the flags are set by the time they
 * are read. Both flags can be on, or both off; nothing here makes them exclusive.
 */
package com.brarira.taczpip.mixin;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the Oculus mixins of the generation that is installed: {@code legacy} for
 * {@code net.coderbot.iris}, {@code newly} for {@code net.irisshaders.iris}. Presence is checked as
 * a resource, so no Oculus class is loaded before Mixin can transform it.
 */
public final class OculusMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LogManager.getLogger();

    private boolean legacy;
    private boolean newly;

    @Override
    public void onLoad(String mixinPackage) {
        legacy = present("net/coderbot/iris/pipeline/newshader/NewWorldRenderingPipeline.class");
        newly = present("net/irisshaders/iris/pipeline/IrisRenderingPipeline.class");
        LOGGER.info("[TaCZ-PiP] Oculus mixins: legacy {}, newly {}", legacy ? "on" : "off", newly ? "on" : "off");
    }

    private static boolean present(String resource) {
        // The context loader is tried first, then the plugin's own loader; a resource lookup finds
        // the class file without defining the class.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null && context.getResource(resource) != null) {
            return true;
        }
        return OculusMixinPlugin.class.getClassLoader().getResource(resource) != null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The match is a substring of the mixin's full name, so any mixin under an oculus.legacy
        // package follows the legacy flag.
        if (mixinClassName.contains(".oculus.legacy.")) {
            return legacy;
        }
        if (mixinClassName.contains(".oculus.newly.")) {
            return newly;
        }
        // Mixins outside both generation packages always apply, whatever Oculus is installed.
        return true;
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap named in the mixin config.
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
