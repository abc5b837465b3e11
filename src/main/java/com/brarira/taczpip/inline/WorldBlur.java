package com.brarira.taczpip.inline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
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
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * The world blur about the scope lens.
 *
 * <p>Three passes read the main framebuffer and write the blurred result back over it:
 *
 * <ol>
 *   <li>Gather: the scene into half size.
 *   <li>Blur: two separable passes.
 *   <li>Apply: blend the blur back over the world by the mask.
 * </ol>
 *
 * <p>{@code Sigma} sets the reach. The shader is {@code taczpip:world_blur}.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "taczpip", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WorldBlur {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation SHADER = new ResourceLocation("taczpip", "world_blur");

    private static final int PASS_GATHER = 0;
    private static final int PASS_BLUR = 1;
    private static final int PASS_APPLY = 2;
    private static final int TAPS = 8;
    /** Mip levels kept on the gathered texture. */
    private static final int FILL_LEVELS = 8;

    @Nullable private static ShaderInstance shader;
    @Nullable private static Uniform pass;
    @Nullable private static Uniform pack;
    @Nullable private static Uniform step;
    @Nullable private static Uniform sigma;
    @Nullable private static Uniform amount;
    @Nullable private static Uniform offset;
    @Nullable private static Uniform useMask;

    /** Set once the blur has failed; stays set for the session. */
    private static boolean disabled;
    /** {smoothed (mipped), blur backing}, both half size. */
    private static final int[] texture  = {-1, -1};
    private static final int[] framebuffer = {-1, -1};
    /** The size the pair was built for; a resolution change rebuilds it. */
    private static int width;
    private static int height;

    /** The blur shader, built from {@link #SHADER} with a position-only vertex format. */
    private static final class BlurShader extends ShaderInstance {
        BlurShader(ResourceProvider provider) throws IOException {
            super(provider, SHADER, DefaultVertexFormat.f_85814_);
        }
    }

    private WorldBlur() {
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new BlurShader(event.getResourceProvider()), WorldBlur::loaded);
        } catch (IOException | RuntimeException e) {
            // Without a shader the blur is skipped.
            loaded(null);
            LOGGER.error("[TaCZ-PiP] The world blur shader failed to load; the world around the scope stays sharp", e);
        }
    }

    /**
     * Called by the shader registration and with null on a load failure, so the uniforms are
     * always refreshed together with the shader.
     */
    private static void loaded(@Nullable ShaderInstance instance) {
        shader = instance;
        pass = instance == null ? null : instance.m_173348_("Pass");
        pack = instance == null ? null : instance.m_173348_("Pack");
        step = instance == null ? null : instance.m_173348_("Step");
        sigma = instance == null ? null : instance.m_173348_("Sigma");
        amount = instance == null ? null : instance.m_173348_("Amount");
        offset = instance == null ? null : instance.m_173348_("Offset");
        useMask = instance == null ? null : instance.m_173348_("UseMask");
        if (instance != null && (pass == null || pack == null || step == null || sigma == null
                || amount == null || offset == null || useMask == null)) {
            // run() uses every uniform without a null check, so a shader missing any one of them
            // counts as not loaded.
            shader = null;
        }
    }

    /** Turns the blur off for the rest of the session and frees its targets. */
    static void disable(RuntimeException e) {
        // Only the first failure is logged and frees the targets; later calls return here.
        if (disabled) {
            return;
        }
        disabled = true;
        release();
        LOGGER.error("[TaCZ-PiP] The world blur failed and is off for this session", e);
    }

    /**
     * Blurs the main framebuffer, masked by the lens mask or, unmasked, by {@code depth}.
     * No-op without a built shader or while disabled.
     */
    static void draw(int depth, boolean pack, float amount, float sigma, int scope, float maskDx,
                     float maskDy, boolean useMask) {
        // A non-positive depth texture means there is nothing to sample, so the frame is left
        // untouched.
        if (disabled || shader == null || depth <= 0
                // A masked pass needs the lens mask to exist.
                || (useMask && LensMask.texture() <= 0)) {
            return;
        }
        // Only a masked pass uses the drawn scope texture.
        if (!useMask) {
            // With -1, every later "scope > 0" check is false, so unit 3 falls back to the mask.
            scope = -1;
        }
        // Unmasked, the depth texture stands in as the mask.
        int mask = useMask ? LensMask.texture() : depth;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Half the main framebuffer size, floored at one texel per side; for example, 1920x1080
        // gives 960x540.
        ensure(Math.max(1, main.f_83915_ / 2), Math.max(1, main.f_83916_ / 2));
        // The reach scales with the frame height; the tap stride never drops below a texel.
        float radius = Math.max(scope > 0 ? 2.0F : 0.5F, sigma * main.f_83916_ / 1080.0F * 0.5F);
        // Stride example: a radius of 2.0 gives 2.0 * 2.5 / 8 = 0.625, which is raised to 1.0. A
        // radius of 8 gives 2.5 texels between taps.
        float stride = Math.max(1.0F, radius * 2.5F / TAPS);
        // Stencil and scissor are switched off for the passes and restored afterwards.
        boolean stencilWasOn = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        if (stencilWasOn) {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        boolean scissorWasOn = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // The scissor state is read first because it is restored, through the state cache, only if
        // it was on.
        RenderSystem.disableScissor();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.colorMask(true, true, true, true);

        // Save the four sampler slots to put them back afterwards.
        int saved0 = RenderSystem.getShaderTexture(0);
        int saved1 = RenderSystem.getShaderTexture(1);
        int saved2 = RenderSystem.getShaderTexture(2);
        int saved3 = RenderSystem.getShaderTexture(3);
        RenderSystem.setShaderTexture(3, scope > 0 ? scope : mask);
        WorldBlur.useMask.m_5985_(useMask ? 1.0F : 0.0F);
        // The third component flags whether a drawn scope texture is bound to unit 3.
        WorldBlur.offset.m_5889_(maskDx, maskDy, scope > 0 ? 1.0F : 0.0F);
        WorldBlur.pack.m_5985_(pack ? 1.0F : 0.0F);
        WorldBlur.sigma.m_5985_(radius);
        WorldBlur.amount.m_5985_(amount);
        try {
            // Pass 1: gather the scene into half size.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[0]);
            // The viewport stays at half size for both blur passes as well.
            RenderSystem.viewport(0, 0, width, height);
            run(PASS_GATHER, main.m_83975_(), mask, depth, 0.0F, 0.0F);

            // Pass 2: the separable blur, ping-pong texture[0] <-> texture[1].
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[1]);
            // The step is in texture coordinates. A stride of 1.0 across 960 texels is about
            // 0.00104 per tap.
            run(PASS_BLUR, texture[0], mask, depth, stride / width, 0.0F);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[0]);
            // This pass writes back into texture[0], so the apply pass reads the fully blurred
            // result.
            run(PASS_BLUR, texture[1], mask, depth, 0.0F, stride / height);

            // Regenerate the mip levels from the blurred base when a scope texture is drawn.
            if (scope > 0) {
                GlStateManager._bindTexture(texture[0]);
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            }

            // Pass 3: back over the world, by mask.
            main.m_83947_(true);
            RenderSystem.enableBlend();
            // Color is mixed by source alpha. The alpha factors ZERO, ONE leave the framebuffer's
            // alpha as it was.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            run(PASS_APPLY, texture[0], mask, depth, 0.0F, 0.0F);
        } finally {
            // Runs even if a pass throws, so blend, samplers, cull, depth, scissor and stencil are
            // always put back.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, saved0);
            RenderSystem.setShaderTexture(1, saved1);
            RenderSystem.setShaderTexture(2, saved2);
            RenderSystem.setShaderTexture(3, saved3);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            if (scissorWasOn) {
                GlStateManager._enableScissorTest();
            }
            if (stencilWasOn) {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            }
            main.m_83947_(true);
        }
    }

    /**
     * Only reached from draw() once shader is non-null, which loaded() allows only with all
     * uniforms found.
     */
    private static void run(int which, int source, int mask, int depth, float stepX, float stepY) {
        // Captured in a local so the supplier returns this instance even if the field changes
        // later.
        ShaderInstance instance = shader;
        pass.m_5985_(which);
        step.m_7971_(stepX, stepY);
        RenderSystem.setShaderTexture(0, source);
        RenderSystem.setShaderTexture(1, mask);
        RenderSystem.setShaderTexture(2, depth);
        RenderSystem.setShader(() -> instance);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // A quad covering clip space from -1 to 1, so each pass touches every pixel of the bound
        // target.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
        buffer.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void ensure(int w, int h) {
        // Rebuilt only after a release or a size change; the same size reuses the pair.
        if (texture[0] != -1 && width == w && height == h) {
            return;
        }
        release();
        width = w;
        height = h;
        for (int i = 0; i < 2; i++) {
            texture[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture[i]);
            // A null buffer allocates the storage without uploading any data.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA,
                    GL11.GL_FLOAT, (ByteBuffer) null);
            // Only the first texture keeps mip levels.
            boolean levels = i == 0;
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    levels ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL,
                    levels ? FILL_LEVELS : 0);
            // The mip-filtered texture must have its lower levels before it is first sampled.
            if (levels) {
                // Allocate the mip chain up front.
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            }
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

            // Each framebuffer renders into level 0 of the texture with the same index.
            framebuffer[i] = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture[i], 0);
        }
        // Leave nothing bound.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GlStateManager._bindTexture(0);
    }

    /** Frees the pair; the next call rebuilds it. */
    static void release() {
        for (int i = 0; i < 2; i++) {
            if (texture[i] != -1) {
                GL11.glDeleteTextures(texture[i]);
            }
            if (framebuffer[i] != -1) {
                GL30.glDeleteFramebuffers(framebuffer[i]);
            }
            // -1 is the "not built" marker that ensure() checks.
            texture[i] = -1;
            framebuffer[i] = -1;
        }
        width = 0;
        height = 0;
    }
}
