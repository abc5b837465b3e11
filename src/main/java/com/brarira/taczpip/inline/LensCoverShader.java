package com.brarira.taczpip.inline;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The shader that covers the rim of an INLINE scope, so a recoil kick does not briefly show
 * unmagnified world there.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "taczpip", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LensCoverShader {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation SHADER = new ResourceLocation("taczpip", "lens_cover");

    /** Set on each shader registration; null when loading failed. */
    @Nullable
    private static ShaderInstance shader;

    @Nullable
    private static Uniform mode;

    @Nullable
    private static Uniform pass;

    private LensCoverShader() {}

    /** Shader instance bound to the lens cover's location and vertex format. */
    private static final class CoverShader extends ShaderInstance {
        CoverShader(ResourceProvider provider) throws IOException {
            super(provider, SHADER, DefaultVertexFormat.f_85814_);
        }
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // On success, loaded is called with the shader once it is ready.
            event.registerShader(new CoverShader(event.getResourceProvider()), LensCoverShader::loaded);
        } catch (IOException | RuntimeException e) {
            // Clears any shader from an earlier load, so a failed reload never leaves a stale
            // instance in use.
            loaded(null);
            LOGGER.error("[TaCZ-PiP] The lens cover shader failed to load; a recoil kick can briefly show unmagnified world at the rim of an INLINE scope", e);
        }
    }

    private static void loaded(@Nullable ShaderInstance loadedShader) {
        shader = loadedShader;
        // Uniforms are fetched from each newly loaded instance, so they always belong to the
        // current shader.
        mode = loadedShader == null ? null : loadedShader.m_173348_("Mode");
        pass = loadedShader == null ? null : loadedShader.m_173348_("Pass");
        // A shader missing either uniform is unusable.
        if (loadedShader != null && (mode == null || pass == null)) {
            // get returns null whenever shader is null, so callers fall back without the cover.
            shader = null;
        }
    }

    /**
     * The shader with this draw's switches set, or {@code null} when it is unavailable.
     *
     * @param shaderPack sets the {@code Mode} uniform to 1, otherwise 0
     * @param record     sets the {@code Pass} uniform to 1, otherwise 0
     */
    @Nullable
    static ShaderInstance get(boolean shaderPack, boolean record) {
        if (shader == null || mode == null || pass == null) {
            return null;
        }
        // Both uniforms are set on every call, because the shader instance is shared across draws.
        mode.m_5985_(shaderPack ? 1.0F : 0.0F);
        pass.m_5985_(record ? 1.0F : 0.0F);
        return shader;
    }
}
