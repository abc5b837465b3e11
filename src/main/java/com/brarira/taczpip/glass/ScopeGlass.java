package com.brarira.taczpip.glass;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.taczpip.PipScope;
import com.brarira.taczpip.PipScopeMode;
import com.brarira.taczpip.config.TaczPipConfig;
import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Glass effect for inline optics.
 *
 * <p>Before an optic is drawn, the area around it is copied out of the main
 * framebuffer; after it is drawn, the same area is copied again. A lens shader then
 * draws over that box, restricted to the optic's stencil reference, reading both
 * copies:
 *
 * <ul>
 *   <li>{@code Sampler0}: the area after the optic was drawn;</li>
 *   <li>{@code Sampler1}: the area before the optic was drawn.</li>
 * </ul>
 *
 * <p>Scopes pass their lens geometry, which is projected to screen space by
 * {@link InlineScopePass#projectLens}; sights pass their rectangle in screen pixels.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "taczpip", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ScopeGlass {
    private static final Logger LOGGER = LogManager.getLogger();

    /** The glass shader registered by this class. */
    private static final ResourceLocation SHADER = new ResourceLocation("taczpip", "scope_glass");
    /** Copy textures are sized in steps of this many pixels. They never exceed the rounded-up screen. */
    private static final int COPY_STEP = 128;

    /** Smallest optic, as a radius in pixels, that still gets the glass. */
    private static final float MIN_RADIUS_PX = 4f;

    /**
     * Smallest margin around the optic box, in pixels. The margin grows with the
     * radius, up to four times this.
     */
    private static final float MARGIN_PX = 18f;

    /** Deepest mip level of the copy textures. */
    private static final int MAX_LOD = 5;

    /** Drift per unit of offset from the screen centre, in radii; negative pulls towards the centre. */
    private static final float DRIFT_PER_OFFSET = -0.30f;
    /** Largest drift in either direction. */
    private static final float MAX_DRIFT = 0.25f;

    /** How far the scope shadow shifts per unit of eye offset. */
    private static final float SHADOW_SHIFT = 1.8f;
    private static final float MAX_SHADOW_SHIFT = 1.6f;

    /** The eye follows the lens with a short lag and settles back to rest. */
    private static final float EYE_LAG_SECONDS = 0.07f;
    private static final float EYE_LAG_WEIGHT = 0.6f;
    private static final float EYE_REST_SECONDS = 0.30f;

    /**
     * Read once, when the class loads.
     */
    private static final boolean PROFILE = Boolean.getBoolean("taczpip.glassProfile");

    // --- shader and uniforms ----------------------------------------------

    private static ShaderInstance shader;
    
    private static Uniform rectUniform;
    private static Uniform passUniform;
    private static Uniform copyRectUniform;
    private static Uniform texSizeUniform;
    private static Uniform lensUniform;
    private static Uniform extentUniform;
    private static Uniform tintUniform;
    private static Uniform effectsUniform;
    private static Uniform surfaceUniform;
    private static Uniform shadowUniform;
    private static Uniform flagsUniform;
    private static Uniform reticleUniform;
    private static Uniform eyeUniform;

    private static VertexBuffer quad;

    // --- resources owned across frames ------------------------------------

    /** Copy of the box after the optic was drawn. */
    private static int copyTexture = -1;
    /** Copy of the box before the optic was drawn. */
    private static int beforeTexture = -1;
    private static int copyWidth;
    private static int copyHeight;

    /** Color texture whose alpha channel was last checked. */
    private static int alphaCheckedFor = -1;
    /** Alpha bits of the scene buffer; 0 if it has none and the mask cannot be used. */
    private static int alphaBits;

    /**
     * Set only by fail(). Neither release() nor a shader reload clears it.
     */
    private static boolean failed;
    private static boolean warnedTarget;

    // --- geometry and material, parsed once per config change --------------

    private static String tintSource;
    private static String sightTintSource;
    private static final float[] tint = {1f, 1f, 1f};
    private static final float[] sightTint = {1f, 1f, 1f};
    private static final EyeLag scopeEye = new EyeLag();
    private static final EyeLag sightEye = new EyeLag();
    /**
     * Slots 0 and 1 hold the eye offset in radii; slots 2 and 3 hold that offset minus the
     * settling rest point.
     */
    private static final float[] eye = new float[4];

    // --- state parked between prepare and apply, one optic at a time -------

    private static boolean pending;
    private static int pendingRef;
    private static boolean pendingSight;
    private static boolean pendingReticle;
    /** Frame has alpha, so the aperture was marked in it. */
    private static boolean pendingMask;
    private static float pendingX;
    private static float pendingY;
    private static float pendingHalfWidth;
    private static float pendingHalfHeight;
    private static float pendingRadius;
    private static float pendingFade;
    private static int boxX0;
    private static int boxY0;
    private static int boxX1;
    private static int boxY1;
    private static long prepareNanos;

    // --- per-frame scratch (render thread only) ----------------------------

    private static final float[] geometry = new float[4];
    /** GL state to restore after drawing; see {@link #saveState()}. */
    private static boolean savedBlend, savedDepthTest, savedDepthMask;
    private static boolean savedScissor, savedRed, savedGreen, savedBlue, savedAlpha;
    private static int savedStencilFunc, savedStencilRef, savedStencilValueMask, savedStencilWriteMask;
    private static int savedStencilFail, savedStencilDepthFail, savedStencilPass;
    private static int savedReadFramebuffer;
    private static int savedDrawFramebuffer;
    private static int savedActiveTexture;
    private static final int[] savedTextures = new int[3];
    private static final float[] savedClearColor = new float[4];
    private static final int[] savedScissorBox = new int[4];
    /** Viewport at the time the state was saved. */
    private static int viewportX, viewportY, viewportWidth, viewportHeight;

    private ScopeGlass() {
    }

    private static final class GlassShader extends ShaderInstance {
        GlassShader(ResourceProvider provider) throws IOException {
            // This vertex format must match the one the quad is built with in ensureQuad.
            super(provider, SHADER, DefaultVertexFormat.f_85814_);
        }
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new GlassShader(event.getResourceProvider()), ScopeGlass::shaderLoaded);
        } catch (IOException | RuntimeException e) {
            // Clearing the shader here means a failed reload does not leave the previous instance
            // in use.
            shaderLoaded(null);
            LOGGER.error("[TaCZ-PiP] The scope glass shader failed to load; optics show without the glass effect until resources are reloaded", e);
        }
    }

    /** Looks up the uniforms; the shader is only used when all of them exist. */
    private static void shaderLoaded(ShaderInstance loaded) {
        // The shader is cleared before the lookups, so if any uniform is missing the glass stays
        // off.
        shader = null;
        if (loaded == null) {
            return;
        }
        rectUniform = loaded.m_173348_("Rect");
        passUniform = loaded.m_173348_("Pass");
        copyRectUniform = loaded.m_173348_("CopyRect");
        texSizeUniform = loaded.m_173348_("TexSize");
        lensUniform = loaded.m_173348_("Lens");
        extentUniform = loaded.m_173348_("Extent");
        tintUniform = loaded.m_173348_("Tint");
        effectsUniform = loaded.m_173348_("Effects");
        surfaceUniform = loaded.m_173348_("Surface");
        shadowUniform = loaded.m_173348_("Shadow");
        flagsUniform = loaded.m_173348_("Flags");
        reticleUniform = loaded.m_173348_("Reticle");
        eyeUniform = loaded.m_173348_("Eye");
        if (rectUniform == null || passUniform == null || copyRectUniform == null
                || texSizeUniform == null || lensUniform == null || extentUniform == null
                || tintUniform == null || effectsUniform == null || surfaceUniform == null
                || shadowUniform == null || flagsUniform == null || reticleUniform == null
                || eyeUniform == null) {
            LOGGER.error("[TaCZ-PiP] The scope glass shader is missing uniforms (a resource pack may have replaced it); optics show without the glass effect");
            return;
        }
        shader = loaded;
    }

    // --- public API ---------------------------------------------------------

    /** Whether this frame can even draw the glass effect. */
    public static boolean isActive() {
        if (failed || shader == null || !TaczPipConfig.CLIENT.glassEnabled.get()) {
            return false;
        }
        return PipScope.mode() == PipScopeMode.INLINE;
    }

    /**
     * Prepares the glass for a scope lens drawn by {@link InlineScopePass}.
     *
     * @return true exactly when {@link #apply()} must follow
     */
    public static boolean prepareScope(int stencilRef, float cx, float cy, float cz,
                                       float radius, float meshX, float meshY,
                                       float meshRadius, float meshOuterRadius,
                                       Matrix4f projection, Matrix4f modelView) {
        if (!isActive()) {
            return false;
        }
        if (!InlineScopePass.projectLens(
                cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuterRadius,
                projection, modelView, geometry)) {
            return false;
        }
        float screenRadius = geometry[3];
        // Scopes always ask for the reticle and use full fade. geometry[2] is not read here.
        return prepare(stencilRef, false, true,
                geometry[0], geometry[1], screenRadius, screenRadius, 1f);
    }

    /**
     * Prepares the glass for a sight given as a rectangle in screen pixels.
     *
     * @param fade strength of the glass; nothing is drawn at 0 or below, and it is capped at 1
     * @return true exactly when {@link #apply()} must follow
     */
    public static boolean prepareSight(int stencilRef, float x0, float y0, float x1, float y1,
                                       boolean reticleFollows, float fade) {
        // The negated comparisons also reject NaN coordinates.
        if (!isActive() || fade <= 0f || !(x1 > x0) || !(y1 > y0)) {
            return false;
        }
        return prepare(stencilRef, true, reticleFollows, (x0 + x1) * 0.5f, (y0 + y1) * 0.5f,
                (x1 - x0) * 0.5f, (y1 - y0) * 0.5f, Math.min(fade, 1f));
    }

    /**
     * Common path: decides the box around the optic and copies it out of the main
     * framebuffer before the optic is drawn.
     */
    private static boolean prepare(int stencilRef, boolean sight, boolean reticleFollows,
                                   float cx, float cy, float halfWidth, float halfHeight, float fade) {
        RenderSystem.assertOnRenderThread();
        // Clearing this first drops any earlier prepare that was never applied. Every failure
        // below then returns with nothing pending.
        pending = false;
        // The geometric mean of the half sizes. A sight 200×40 px (half 100×20) gives sqrt(2000) ≈
        // 44.7 px. A scope passes equal halves, so this is its screen radius.
        float radius = (float) Math.sqrt(halfWidth * halfHeight);
        if (radius < MIN_RADIUS_PX) {
            return false;
        }
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // The box is in the main target's pixels, so other targets are skipped. The debug message
        // is logged only once per session.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) {
            if (!warnedTarget) {
                warnedTarget = true;
                LOGGER.debug("[TaCZ-PiP] An optic was drawn outside the main framebuffer; no glass there");
            }
            return false;
        }
        // The glass is limited by the stencil comparison in drawQuad. With the stencil test off,
        // that comparison would be ignored and the quad would cover the whole box.
        if (!GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
            return false;
        }

        // With the bounds from MARGIN_PX, the margin is a tenth of the radius kept between 18 and
        // 72 px. Radius 100 gives 18, radius 300 gives 30, and radius 1000 gives 72.
        float margin = Mth.m_14036_(radius * 0.1f, MARGIN_PX, 4f * MARGIN_PX);
        // The box is clipped to the framebuffer so both copies stay inside it.
        int x0 = Math.max(0, Mth.m_14143_(cx - halfWidth - margin));
        int y0 = Math.max(0, Mth.m_14143_(cy - halfHeight - margin));
        int x1 = Math.min(main.f_83915_, Mth.m_14167_(cx + halfWidth + margin));
        int y1 = Math.min(main.f_83916_, Mth.m_14167_(cy + halfHeight + margin));
        // A box narrower than 2 px in either direction gets no glass.
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            return false;
        }
        // The box is kept for the mask, the second copy and the glass pass.
        boxX0 = x0;
        boxY0 = y0;
        boxX1 = x1;
        boxY1 = y1;

        // Set before the GL work, because markAperture's drawQuad already compares against this
        // reference.
        pendingRef = stencilRef;

        long cpuStart = PROFILE ? System.nanoTime() : 0L;
        boolean reticleWanted = reticleFollows && TaczPipConfig.CLIENT.reticleEnabled.get();
        // State is saved before any GL change, and the finally block restores it even when a step
        // throws.
        saveState();
        try {
            if (PROFILE) Profiler.begin();
            ensureTextures(x1 - x0, y1 - y0, main.f_83915_, main.f_83916_);
            ensureQuad();

            // Copy of the box before the optic is drawn.
            copyArea(beforeTexture, main.f_83920_, x0, y0, x1 - x0, y1 - y0);

            if (reticleWanted) {
                // copyArea left beforeTexture bound, so this builds the mip levels of the "before"
                // copy. That copy only needs its mip levels when a reticle follows, so this step
                // is skipped otherwise.
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            }

            // Frames with alpha get the aperture marked in it; otherwise the shader
            // falls back to a simple aperture shape.
            pendingMask = hasAlpha(main);
            if (pendingMask) {
                markAperture(x1 - x0, y1 - y0);
            }
            if (PROFILE) Profiler.mark(1);
        } catch (RuntimeException e) {
            // Any runtime error disables the glass for the rest of the session. Returning false
            // tells the caller not to call apply().
            fail(e);
            return false;
        } finally {
            restoreState();
        }
        if (PROFILE) prepareNanos = System.nanoTime() - cpuStart;

        // These fields are written only after the copies succeeded, so apply() never sees a
        // half-prepared optic.
        pending = true;
        pendingSight = sight;
        pendingReticle = reticleWanted;
        pendingX = cx;
        pendingY = cy;
        pendingHalfWidth = halfWidth;
        pendingHalfHeight = halfHeight;
        pendingRadius = radius;
        pendingFade = fade;
        return true;
    }

    /**
     * Finishes the glass prepared by {@link #prepareScope}/{@link #prepareSight}
     * once the optic has been drawn.
     */
    public static void apply() {
        if (!pending) {
            return;
        }
        pending = false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // The optic draw in between may have changed the target, the stencil test or the screen
        // size. The box is checked against the current size so the copy never reads past the
        // framebuffer. pending is already cleared, so these early returns drop the glass for this
        // optic.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_
                || !GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
                || boxX1 > main.f_83915_ || boxY1 > main.f_83916_) {
            return;
        }
        int x0 = boxX0;
        int y0 = boxY0;
        int width = boxX1 - boxX0;
        int height = boxY1 - boxY0;

        long cpuStart = PROFILE ? System.nanoTime() : 0L;
        saveState();
        try {
            if (PROFILE) Profiler.mark(2);

            // Copy of the box with the optic drawn; the pass reads it while drawing
            // into the main framebuffer.
            copyArea(copyTexture, main.f_83920_, x0, y0, width, height);
            if (PROFILE) Profiler.mark(3);

            // copyArea left copyTexture bound. Its min filter uses mipmaps, so the levels must be
            // rebuilt after every copy or they keep an older frame's contents.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            if (PROFILE) Profiler.mark(4);

            // The glass, only inside the optic's stencil.
            drawGlass(pendingMask);
            if (PROFILE) Profiler.mark(5);
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            restoreState();
        }
        if (PROFILE) Profiler.end(prepareNanos + System.nanoTime() - cpuStart,
                (long) width * height, pendingRadius);
    }

    private static void fail(RuntimeException e) {
        failed = true;
        pending = false;
        LOGGER.error("[TaCZ-PiP] The scope glass failed and is disabled for this session; optics keep working without it", e);
    }

    /** Copies a region of a framebuffer into the corner of a texture. */
    private static void copyArea(int texture, int source, int x, int y, int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source);
        GlStateManager._bindTexture(texture);
        // The region lands at texel (0, 0) of a texture that may be larger than the box, because
        // sizes round up to COPY_STEP. CopyRect and TexSize tell the shader where the valid part
        // is.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
    }

    /** Cached per color texture of the main framebuffer. */
    private static boolean hasAlpha(RenderTarget main) {
        int texture = main.m_83975_();
        // The channel is queried again only when the main color texture changes. release() forces
        // a fresh query.
        if (alphaCheckedFor != texture) {
            alphaCheckedFor = texture;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            alphaBits = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL30.GL_FRAMEBUFFER_ATTACHMENT_ALPHA_SIZE);
            if (alphaBits == 0) {
                LOGGER.warn("[TaCZ-PiP] The frame has no alpha channel; the glass falls back to a simple aperture shape for its edges");
            }
        }
        return alphaBits > 0;
    }

    /** Clears the box's alpha, then marks the optic's stencil area in it with pass 1. */
    private static void markAperture(int width, int height) {
        // Only alpha is written here. The scissor keeps the clear inside the box, and the clear
        // colour and scissor are put back by restoreState.
        RenderSystem.colorMask(false, false, false, true);
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(boxX0, boxY0, width, height);
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GlStateManager._disableScissorTest();
        setBoxRect();
        passUniform.m_5985_(1f);
        // Pass 1 marks the alpha channel only where the stencil equals pendingRef.
        drawQuad(GL11.GL_EQUAL);
    }

    private static void drawGlass(boolean mask) {
        TaczPipConfig.Client config = TaczPipConfig.CLIENT;
        RenderTarget main = Minecraft.m_91087_().m_91385_();

        float cx = pendingX;
        float cy = pendingY;
        float radius = pendingRadius;
        // This is the offset from the screen centre in radii, times -0.30, capped at ±0.25. For
        // example, a width of 1920, cx 1160 and radius 200 gives 1.0 × -0.30 = -0.30, which is
        // capped to -0.25.
        float driftX = Mth.m_14036_((cx - main.f_83915_ * 0.5f) / radius * DRIFT_PER_OFFSET,
                -MAX_DRIFT, MAX_DRIFT);
        float driftY = Mth.m_14036_((cy - main.f_83916_ * 0.5f) / radius * DRIFT_PER_OFFSET,
                -MAX_DRIFT, MAX_DRIFT);
        float[] coating = pendingSight
                ? parseTint(config.glassSightTintColor.get(), true)
                : parseTint(config.glassTintColor.get(), false);

        setBoxRect();
        lensUniform.m_5805_(cx, cy, radius, pendingSight ? 1f : 0f);
        extentUniform.m_7971_(pendingHalfWidth, pendingHalfHeight);
        tintUniform.m_5805_(coating[0], coating[1], coating[2],
                config.glassTintStrength.get().floatValue());
        effectsUniform.m_5805_(
                config.glassEdgeDarkening.get().floatValue(),
                config.glassReflectionStrength.get().floatValue(),
                config.glassDistortionStrength.get().floatValue(),
                config.glassChromaticAberration.get().floatValue());
        surfaceUniform.m_5805_(
                config.glassImperfectionStrength.get().floatValue(),
                driftX,
                driftY,
                pendingReticle ? config.reticleGhost.get().floatValue() : 0f);
        (pendingSight ? sightEye : scopeEye).update(cx, cy, radius, main, eye);
        if (pendingSight) {
            // For sights the shadow is neutral: no shift, floor 1 and strength 0.
            shadowUniform.m_5805_(0f, 0f, 1f, 0f);
        } else {
            setScopeShadow(eye[0], eye[1], config.glassScopeShadow.get().floatValue());
        }
        if (pendingReticle) {
            reticleUniform.m_5805_(config.reticleGlow.get().floatValue(),
                    config.reticleBlur.get().floatValue(),
                    config.reticleParallax.get().floatValue(),
                    config.reticleChromaticAberration.get().floatValue());
        } else {
            reticleUniform.m_5805_(0f, 0f, 0f, 0f);
        }
        eyeUniform.m_5805_(eye[2], eye[3], config.reticleDistortion.get().floatValue(),
                pendingReticle ? 1f : 0f);
        flagsUniform.m_7971_(mask ? 1f : 0f, pendingFade);

        // Alpha is left untouched in this pass, so the aperture marked by pass 1 is still in place
        // while the colour is drawn.
        RenderSystem.colorMask(true, true, true, false);
        passUniform.m_5985_(0f);
        drawQuad(GL11.GL_EQUAL);
        if (mask) {
            RenderSystem.colorMask(false, false, false, true);
            passUniform.m_5985_(2f);
            // Pass 2 writes alpha over the whole box regardless of stencil, after pass 0 has
            // written colour inside the optic's reference.
            drawQuad(GL11.GL_ALWAYS);
        }
    }

    private static void setBoxRect() {
        // Box edges are converted to NDC against the viewport saved at saveState. With viewport x
        // 0 and width 1920, pixel 480 maps to 480/1920×2−1 = −0.5.
        rectUniform.m_5805_(
                ndc(boxX0, viewportX, viewportWidth), ndc(boxY0, viewportY, viewportHeight),
                ndc(boxX1, viewportX, viewportWidth), ndc(boxY1, viewportY, viewportHeight));
        // CopyRect is in framebuffer pixels. TexSize is the allocated size, which can exceed the
        // box.
        copyRectUniform.m_5805_(boxX0, boxY0, boxX1 - boxX0, boxY1 - boxY0);
        texSizeUniform.m_7971_(copyWidth, copyHeight);
    }

    /**
     * Scope shadow: shifted against the eye offset, with a pupil size that follows
     * the aiming progress, 0.45 up to 30% of the way in and growing smoothly to 1.2
     * when fully aimed.
     */
    private static void setScopeShadow(float eyeX, float eyeY, float strength) {
        // The shadow moves against the eye. An eye offset of 0.5 shifts it by −0.9, and an offset
        // of 1.0 gives −1.8, which is capped to −1.6.
        float shiftX = Mth.m_14036_(-eyeX * SHADOW_SHIFT, -MAX_SHADOW_SHIFT, MAX_SHADOW_SHIFT);
        float shiftY = Mth.m_14036_(-eyeY * SHADOW_SHIFT, -MAX_SHADOW_SHIFT, MAX_SHADOW_SHIFT);
        float aim = 1f;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player != null) {
            aim = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(mc.m_91296_());
        }
        // This is a smoothstep over aim from 0.3 to 1. Aim 0.65 gives t = 0.5, so the floor is
        // 0.45 + 0.75 × 0.5 = 0.825.
        float t = Mth.m_14036_((aim - 0.3f) / 0.7f, 0f, 1f);
        float floor = 0.45f + 0.75f * t * t * (3f - 2f * t);
        shadowUniform.m_5805_(shiftX, shiftY, floor, strength);
    }

    // --- state ---------------------------------------------------------------

    /**
     * Eye offset from the lens centre, in radii, with the lens followed by a short lag,
     * and how far that offset is from a slowly settling rest point.
     */
    private static final class EyeLag {
        private float lensX, lensY, restX, restY;
        private long nanos;

        void update(float cx, float cy, float radius, RenderTarget main, float[] out) {
            long now = System.nanoTime();
            // The first call (nanos 0) gives dt = 1, which triggers a reset. Gaps over 0.25 s, or
            // a clock that did not advance, snap to the lens instead of lagging.
            float dt = nanos == 0L ? 1f : (now - nanos) / 1_000_000_000f;
            nanos = now;
            boolean reset = dt > 0.25f || dt <= 0f;
            if (reset) {
                lensX = cx;
                lensY = cy;
            } else {
                // Exponential smoothing that does not depend on frame rate. At 60 fps, k = 1 −
                // exp(−0.0167/0.07) ≈ 0.21 per frame. The rest point below uses 0.30 s, giving
                // ≈ 0.054.
                float k = 1f - (float) Math.exp(-dt / EYE_LAG_SECONDS);
                lensX += (cx - lensX) * k;
                lensY += (cy - lensY) * k;
            }

            // This is the offset of the screen centre from the lens centre, in radii, plus 0.6 of
            // the lag behind the lens. With a lens centred on screen and no lag, both values are
            // 0.
            out[0] = (main.f_83915_ * 0.5f - cx + (lensX - cx) * EYE_LAG_WEIGHT) / radius;
            out[1] = (main.f_83916_ * 0.5f - cy + (lensY - cy) * EYE_LAG_WEIGHT) / radius;
            if (reset) {
                restX = out[0];
                restY = out[1];
            } else {
                float k = 1f - (float) Math.exp(-dt / EYE_REST_SECONDS);
                restX += (out[0] - restX) * k;
                restY += (out[1] - restY) * k;
            }
            // These values decay towards 0 while the lens holds still, because the rest point
            // catches up with out[0..1].
            out[2] = out[0] - restX;
            out[3] = out[1] - restY;
        }

        /**
         * A zero timestamp makes the next update snap instead of lagging.
         */
        void reset() {
            nanos = 0L;
        }
    }

    /**
     * Draws the box quad where the stencil test against the optic's reference passes.
     * Each setting goes through its saved value first so the state caches match GL.
     */
    private static void drawQuad(int stencilFunc) {
        setBlend(savedBlend);
        RenderSystem.disableBlend();

        setDepthTest(savedDepthTest);
        RenderSystem.disableDepthTest();

        RenderSystem.depthMask(savedDepthMask);
        RenderSystem.depthMask(false);

        RenderSystem.stencilMask(savedStencilWriteMask);
        // The write mask of 0 and the KEEP ops mean the quad never changes stencil values.
        RenderSystem.stencilMask(0);
        RenderSystem.stencilFunc(savedStencilFunc, savedStencilRef, savedStencilValueMask);
        // All eight stencil bits are compared against the optic's reference.
        RenderSystem.stencilFunc(stencilFunc, pendingRef, 0xFF);
        RenderSystem.stencilOp(savedStencilFail, savedStencilDepthFail, savedStencilPass);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        
        shader.m_173350_("Sampler0", copyTexture);
        shader.m_173350_("Sampler1", beforeTexture);
        shader.m_173363_();
        quad.m_85921_();
        quad.m_166882_();
        VertexBuffer.m_85931_();
        shader.m_173362_();
    }

    private static float ndc(int pixel, int origin, int size) {
        return (pixel - origin) / (float) size * 2f - 1f;
    }

    /** "#RRGGBB" to 0..1 RGB, anything else is white. Cached per source string. */
    private static float[] parseTint(String source, boolean sight) {
        float[] target = sight ? sightTint : tint;
        // The cached array is shared and returned again for the same string, so callers must not
        // modify it.
        if (source.equals(sight ? sightTintSource : tintSource)) {
            return target;
        }
        if (sight) {
            sightTintSource = source;
        } else {
            tintSource = source;
        }
        // A non-hex value becomes white. "#FF8000" gives 1.0, about 0.502 and 0.0.
        int value = TaczPipConfig.isHexColor(source) ? Integer.parseInt(source.substring(1), 16) : 0xFFFFFF;
        target[0] = ((value >> 16) & 0xFF) / 255f;
        target[1] = ((value >> 8) & 0xFF) / 255f;
        target[2] = (value & 0xFF) / 255f;
        return target;
    }

    // --- textures and geometry ----------------------------------------------

    private static boolean needsTextures(int width, int height, int screenWidth, int screenHeight) {
        // Textures grow when a box no longer fits. They are also rebuilt when the screen shrinks
        // below their rounded-up size.
        return copyTexture == -1
                || copyWidth < width || copyHeight < height
                || copyWidth > roundUp(screenWidth) || copyHeight > roundUp(screenHeight);
    }

    /**
     * Sizes the copy textures for a box: they grow in COPY_STEP steps and never
     * exceed the rounded-up screen size.
     */
    private static void ensureTextures(int width, int height, int screenWidth, int screenHeight) {
        if (!needsTextures(width, height, screenWidth, screenHeight)) {
            return;
        }
        int maxWidth = roundUp(screenWidth);
        int maxHeight = roundUp(screenHeight);
        // A texture never shrinks below its current size except to fit a smaller screen. A first
        // box of 300×200 on 1920×1080 gives 384×256. A later box of 500×100 gives 512×256. The cap
        // is 1920×1152.
        int newWidth = Math.min(maxWidth, Math.max(roundUp(width), copyTexture != -1 ? copyWidth : 0));
        int newHeight = Math.min(maxHeight, Math.max(roundUp(height), copyTexture != -1 ? copyHeight : 0));
        if (copyTexture == -1) {
            copyTexture = TextureUtil.generateTextureId();
            beforeTexture = TextureUtil.generateTextureId();
        }
        allocate(copyTexture, true, newWidth, newHeight);
        allocate(beforeTexture, true, newWidth, newHeight);
        copyWidth = newWidth;
        copyHeight = newHeight;
    }

    private static void allocate(int texture, boolean mipmapped, int width, int height) {
        GlStateManager._bindTexture(texture);
        // A null pixel buffer only reserves storage.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                mipmapped ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        if (mipmapped) {
            // Levels are limited to 0..MAX_LOD. Generating them here makes the texture complete
            // for its mipmapped filter before the first copy.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, MAX_LOD);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
    }

    private static int roundUp(int size) {
        // Rounds up to a multiple of COPY_STEP: 300 becomes 384, 128 stays 128, and 0 stays 0.
        return (size + COPY_STEP - 1) / COPY_STEP * COPY_STEP;
    }

    /** The unit quad, coordinates 0..1; the shader places it on the box. */
    private static void ensureQuad() {
        // Built once and kept until release().
        if (quad != null) {
            return;
        }
        BufferBuilder builder = new BufferBuilder(64);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(0.0, 0.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 0.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(0.0, 1.0, 0.0).m_5752_();
        VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
        created.m_85921_();
        created.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        quad = created;
    }

    // --- render state save/restore --------------------------------------------

    private static void saveState() {
        savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        savedDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        savedScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        savedDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        savedStencilFunc = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
        savedStencilRef = GL11.glGetInteger(GL11.GL_STENCIL_REF);
        savedStencilValueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
        savedStencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
        savedStencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
        savedStencilDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
        savedStencilPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
        savedReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        savedDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer booleans = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, booleans);
            savedRed = booleans.get(0) != 0;
            savedGreen = booleans.get(1) != 0;
            savedBlue = booleans.get(2) != 0;
            savedAlpha = booleans.get(3) != 0;
            IntBuffer viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            viewportX = viewport.get(0);
            viewportY = viewport.get(1);
            // Clamped to 1 so ndc() never divides by zero.
            viewportWidth = Math.max(1, viewport.get(2));
            viewportHeight = Math.max(1, viewport.get(3));
            IntBuffer scissor = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            scissor.get(savedScissorBox);
            FloatBuffer clearColor = stack.mallocFloat(4);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
            clearColor.get(savedClearColor);
        }
        savedActiveTexture = GlStateManager._getActiveTexture();
        // Only units 0 to 2 are saved and restored. Bindings changed on other units here would not
        // be undone.
        for (int i = 0; i < savedTextures.length; i++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            savedTextures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        // Leaving unit 0 active makes the binds in copyArea and allocate land on a unit whose
        // binding is restored.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);

        // Go through the state managers so their caches match GL before the state changes.
        GlStateManager._enableScissorTest();
        GlStateManager._disableScissorTest();
        RenderSystem.colorMask(savedRed, savedGreen, savedBlue, savedAlpha);
        RenderSystem.colorMask(true, true, true, true);
    }

    private static void restoreState() {
        setBlend(savedBlend);
        setDepthTest(savedDepthTest);
        RenderSystem.depthMask(savedDepthMask);
        RenderSystem.colorMask(savedRed, savedGreen, savedBlue, savedAlpha);
        RenderSystem.stencilMask(savedStencilWriteMask);
        RenderSystem.stencilFunc(savedStencilFunc, savedStencilRef, savedStencilValueMask);
        RenderSystem.stencilOp(savedStencilFail, savedStencilDepthFail, savedStencilPass);
        // Restore the exact GL bindings.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, savedDrawFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, savedReadFramebuffer);
        GlStateManager._viewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GL11.glClearColor(savedClearColor[0], savedClearColor[1], savedClearColor[2], savedClearColor[3]);
        GlStateManager._scissorBox(
                savedScissorBox[0], savedScissorBox[1], savedScissorBox[2], savedScissorBox[3]);
        if (savedScissor) GlStateManager._enableScissorTest(); else GlStateManager._disableScissorTest();
        for (int i = savedTextures.length - 1; i >= 0; i--) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(savedTextures[i]);
        }
        GlStateManager._activeTexture(savedActiveTexture);
    }

    private static void setBlend(boolean enabled) {
        if (enabled) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
    }

    private static void setDepthTest(boolean enabled) {
        if (enabled) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
    }

    // --- lifecycle ----------------------------------------------------------------

    /**
     * Frees the copy textures, the quad and the profiler queries, and resets the
     * eye lag. The shader stays registered.
     */
    public static void release() {
        pending = false;
        scopeEye.reset();
        sightEye.reset();
        // The shader and the failed flag are left as they are.
        if (copyTexture != -1) {
            TextureUtil.releaseTextureId(copyTexture);
            TextureUtil.releaseTextureId(beforeTexture);
            beforeTexture = -1;
            copyTexture = -1;
            copyWidth = 0;
            copyHeight = 0;
        }
        alphaCheckedFor = -1;
        if (quad != null) {
            quad.close();
            quad = null;
        }
        Profiler.release();
    }

    /**
     * Opt-in stage timers ({@code -Dtaczpip.glassProfile=true}).
     * Query objects are kept in a ring of frames, so results are read without waiting.
     */
    private static final class Profiler {
        /**
         * A slot is reused 8 optics later. Its results are read then if ready, and dropped
         * otherwise, so the CPU never waits.
         */
        private static final int RING = 8;
        private static final int MARKS = 6;
        private static final int REPORT_EVERY = 600;

        /** 0 start, 1 first copy done, 2 apply start, 3 second copy done, 4 mipmaps done, 5 glass done. */
        private static int[] queries;
        private static final boolean[] pending = new boolean[RING];
        private static int slot;
        private static final long[] gpuParts = new long[3];
        private static long gpuTotal;
        private static long cpuTotal;
        private static long pixelTotal;
        private static int gpuSamples;
        private static int cpuSamples;

        static void begin() {
            if (queries == null) {
                queries = new int[RING * MARKS];
                GL15.glGenQueries(queries);
            }
            int base = slot * MARKS;
            if (pending[slot]) {
                if (GL15.glGetQueryObjecti(queries[base + MARKS - 1], GL15.GL_QUERY_RESULT_AVAILABLE) != GL11.GL_FALSE) {
                    long[] t = new long[MARKS];
                    for (int i = 0; i < MARKS; i++) {
                        t[i] = GL33.glGetQueryObjecti64(queries[base + i], GL15.GL_QUERY_RESULT);
                    }
                    // Copies are measured across both calls. The totals leave out the gap between
                    // prepare and apply, when the optic itself is drawn.
                    gpuParts[0] += (t[1] - t[0]) + (t[3] - t[2]);
                    gpuParts[1] += t[4] - t[3];
                    gpuParts[2] += t[5] - t[4];
                    gpuTotal += (t[1] - t[0]) + (t[5] - t[2]);
                    gpuSamples++;
                }
                pending[slot] = false;
            }
            mark(0);
        }

        static void mark(int index) {
            if (queries == null) {
                return;
            }
            // A no-op until begin() has created the queries.
            GL33.glQueryCounter(queries[slot * MARKS + index], GL33.GL_TIMESTAMP);
        }

        static void end(long cpuNanos, long pixels, float radius) {
            if (queries == null) {
                return;
            }
            pending[slot] = true;
            slot = (slot + 1) % RING;
            cpuTotal += cpuNanos;
            pixelTotal += pixels;
            // A report is logged every 600 optics. All figures are averages per optic, and the
            // totals reset afterwards.
            if (++cpuSamples < REPORT_EVERY) {
                return;
            }
            LOGGER.info("[TaCZ-PiP] Scope glass over {} optics: GPU {} ms (copies {}, mipmaps {}, glass {}), CPU {} ms per optic, {} px area, last radius {} px",
                    cpuSamples,
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuTotal / 1e6 / gpuSamples),
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuParts[0] / 1e6 / gpuSamples),
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuParts[1] / 1e6 / gpuSamples),
                    gpuSamples == 0 ? "n/a" : String.format("%.4f", gpuParts[2] / 1e6 / gpuSamples),
                    String.format("%.4f", cpuTotal / 1e6 / cpuSamples),
                    pixelTotal / cpuSamples,
                    String.format("%.1f", radius));
            pixelTotal = 0;
            cpuTotal = 0;
            gpuTotal = 0;
            Arrays.fill(gpuParts, 0L);
            cpuSamples = 0;
            gpuSamples = 0;
        }

        static void release() {
            if (queries == null) {
                return;
            }
            GL15.glDeleteQueries(queries);
            queries = null;
            Arrays.fill(pending, false);
        }
    }
}
