package com.brarira.taczpip;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.brarira.taczpip.config.TaczPipConfig;
import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * The REAL and FAKE lens images: the held optic and its zoom, the nested REAL render, the copy of
 * the frame FAKE crops from, and drawing either into the lens. Render thread only.
 */
@OnlyIn(Dist.CLIENT)
public final class PipScopeRenderer {
    private static final int SOURCE_NONE = 0;
    private static final int SOURCE_FAKE = 1;
    private static final int SOURCE_REAL = 2;
    /** The eyepiece never comes nearer the eye than this, in blocks. */
    private static final float MIN_EYE_DISTANCE = 0.12f;
    private static final int DISC_SEGMENTS = 64;

    // The held optic, read once per frame by refreshZoom.
    private static boolean scopeHeld;
    private static int opticKey;
    private static float zoom = 1.0f;
    private static float progress;
    private static long frame;
    private static float partialTick;

    // The lens as last drawn, in framebuffer pixels.
    private static long lensFrame = Long.MIN_VALUE;
    private static float lensX, lensY, lensR;

    // REAL: the nested render's image and the camera it was taken from.
    private static boolean renderingPip;
    private static boolean realValid;
    private static boolean realCaptured;
    private static int realTexture = -1;
    private static int realFramebuffer = -1;
    private static int realWidth, realHeight;
    private static final double[] realCamera = new double[6];

    // FAKE: a copy of the frame the crop samples from.
    private static int frameCopy = -1;
    private static int copyWidth, copyHeight;

    // Shader pack history: each side (normal and PiP) keeps its own.
    private static ShaderHistorySnapshot normalHistory;
    private static ShaderHistorySnapshot pipHistory;

    private PipScopeRenderer() {
    }

    // --- the held optic -------------------------------------------------------------------------

    public static void refreshZoom(float partialTick) {
        frame++;
        PipScopeRenderer.partialTick = partialTick;
        scopeHeld = false;
        opticKey = 0;
        zoom = 1.0f;
        progress = 0.0f;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        ItemStack stack = player.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return;
        }
        ResourceLocation id = gun.getAttachmentId(stack, AttachmentType.SCOPE);
        ClientAttachmentIndex index = id == null ? null : TimelessAPI.getClientAttachmentIndex(id).orElse(null);
        if (index == null) {
            return;
        }
        // Sights count as optics for the aperture probe, but they magnify nothing.
        opticKey = id.hashCode();
        if (!index.isScope()) {
            return;
        }
        scopeHeld = true;
        zoom = Math.max(1.0f, gun.getAimingZoom(stack));
        progress = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick);
    }

    public static float getCurrentZoom() {
        return zoom;
    }

    public static float getAimingProgress() {
        return progress;
    }

    public static int getOpticKey() {
        return opticKey;
    }

    /** Whether the lens, not TaCZ's whole-screen zoom, carries the magnification this frame. */
    public static boolean lensCarriesZoom() {
        return scopeHeld && PipScope.mode() != PipScopeMode.OFF;
    }

    private static boolean fullMagnification() {
        return zoom >= TaczPipConfig.CLIENT.realMinMagnification.get();
    }

    public static boolean useInlinePass() {
        return scopeHeld && progress > 0.0f && PipScope.mode() == PipScopeMode.INLINE && fullMagnification();
    }

    /** Which image the lens shows; INLINE at full magnification draws its own. */
    private static int lensSource() {
        if (!scopeHeld || progress <= 0.0f) {
            return SOURCE_NONE;
        }
        return switch (PipScope.mode()) {
            case FAKE -> SOURCE_FAKE;
            case REAL -> fullMagnification() ? SOURCE_REAL : SOURCE_FAKE;
            case INLINE -> fullMagnification() ? SOURCE_NONE : SOURCE_FAKE;
            default -> SOURCE_NONE;
        };
    }

    // --- REAL ---------------------------------------------------------------------------------

    public static boolean needsRealPipRender() {
        if (lensSource() != SOURCE_REAL) {
            return false;
        }
        if (TaczPipConfig.CLIENT.realRefreshEveryFrame.get() || !realValid) {
            return true;
        }
        double[] now = cameraState(new double[6]);
        for (int i = 0; i < now.length; i++) {
            if (Math.abs(now[i] - realCamera[i]) > 1.0e-4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Eye position, rotation and zoom of this frame. Taken from the player at this frame's partial
     * tick: at the start of a frame the camera still holds the last frame's pose, which would let a
     * turning camera skip every other refresh.
     */
    private static double[] cameraState(double[] out) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Vec3 position = player.m_20299_(partialTick);
        out[0] = position.f_82479_;
        out[1] = position.f_82480_;
        out[2] = position.f_82481_;
        out[3] = Mth.m_14179_(partialTick, player.f_19859_, player.m_146908_());
        out[4] = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        out[5] = zoom;
        return out;
    }

    public static void beginRealPipRender() {
        renderingPip = true;
        realCaptured = false;
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }

    public static boolean isRenderingPip() {
        return renderingPip;
    }

    /** Keeps the PiP render as the REAL image, then clears the main target for the normal one. */
    public static void captureAndClearForNormalRender() {
        if (!realCaptured) {
            captureReal();
        }
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        main.m_83947_(true);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
    }

    private static void captureReal() {
        realCaptured = true;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        double scale = TaczPipConfig.CLIENT.realResolutionScale.get();
        int width = Math.max(1, (int) Math.round(main.f_83915_ * scale));
        int height = Math.max(1, (int) Math.round(main.f_83916_ * scale));
        if (realTexture == -1 || realWidth != width || realHeight != height) {
            releaseReal();
            realTexture = createTexture(width, height, GL11.GL_LINEAR);
            realFramebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, realFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, realTexture, 0);
            realWidth = width;
            realHeight = height;
        }
        // A scissor left on would cut the blit short.
        RenderSystem.disableScissor();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, realFramebuffer);
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        realValid = true;
        cameraState(realCamera);
        main.m_83947_(true);
    }

    public static void abortRealPipRender() {
        renderingPip = false;
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }

    // --- shader pack history ------------------------------------------------------------------

    public static boolean isIsolatingShaderPipeline() {
        return renderingPip && OculusCompat.isUsingRenderPack();
    }

    public static void beginShaderHistoryIsolation(ShaderHistorySnapshot normal) {
        // A normal snapshot still held means the last PiP render never finished; it is stale.
        if (normalHistory != null) {
            normalHistory.close();
        }
        normalHistory = normal;
        // The PiP render carries on from its own last frame, not the normal one's.
        if (pipHistory != null) {
            pipHistory.restore();
            pipHistory = null;
        }
    }

    public static void finishShaderHistoryIsolation(ShaderHistorySnapshot pip) {
        // The pack's final image may live in a texture the normal snapshot brings back, so the
        // REAL image is taken before that.
        if (renderingPip) {
            captureReal();
        }
        if (pipHistory != null) {
            pipHistory.close();
        }
        pipHistory = pip;
        if (normalHistory != null) {
            normalHistory.restore();
            normalHistory.close();
            normalHistory = null;
        }
    }

    // --- the lens image -----------------------------------------------------------------------

    /** Start of the hand render: FAKE without a pack crops from the frame before the gun is drawn. */
    public static void copyFrameForLens() {
        if (lensSource() == SOURCE_FAKE && !OculusCompat.isUsingRenderPack()) {
            copyFrame();
        }
    }

    /**
     * The scope hook, once stencil 2 marks the visible lens: remembers the lens and, without a
     * shader pack, draws the REAL or FAKE image inside it (the pack's composite would cover it, so
     * {@link #renderShaderPip()} draws it then).
     */
    public static void scopeLensDrawn(float x, float y, float radius, float outerRadius) {
        if (radius <= 0.0f) {
            return;
        }
        if (lensFrame != frame || radius > lensR) {
            lensFrame = frame;
            lensX = x;
            lensY = y;
            lensR = radius;
        }
        if (OculusCompat.isUsingRenderPack()) {
            return;
        }
        // The stencil cuts the lens out of the box, so the box only has to cover it.
        drawSource(x, y, Math.max(radius, outerRadius) * 1.5f + 2.0f, false, 2);
    }

    /** End of renderLevel: with a shader pack, the lens image goes over the pack's final image. */
    public static void renderShaderPip() {
        if (renderingPip || lensFrame != frame || !OculusCompat.isUsingRenderPack()) {
            return;
        }
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        if (lensSource() == SOURCE_FAKE) {
            copyFrame();
        }
        drawSource(lensX, lensY, lensR, true, -1);
    }

    /** Oculus finalizeLevelRendering: measure how much of the lens the scope's tube hides. */
    public static void probeLensClearance() {
        if (lensFrame == frame && lensSource() == SOURCE_FAKE && OculusCompat.isUsingRenderPack()) {
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            PipLensClearance.update(main.f_83920_, main.f_83915_, main.f_83916_, lensX, lensY, lensR);
        } else {
            PipLensClearance.idle();
        }
    }

    private static void drawSource(float x, float y, float half, boolean disc, int stencilRef) {
        int source = lensSource();
        if (source == SOURCE_REAL && realValid) {
            drawLens(realTexture, 1.0f, x, y, half, disc, stencilRef);
        } else if (source == SOURCE_FAKE && frameCopy != -1) {
            float crop = zoom;
            if (disc && TaczPipConfig.CLIENT.fakeHideScopeInterior.get()) {
                crop = Math.max(zoom, PipLensClearance.requiredCrop());
            }
            int filter = TaczPipConfig.CLIENT.fakeSmoothSampling.get() ? GL11.GL_LINEAR : GL11.GL_NEAREST;
            GlStateManager._bindTexture(frameCopy);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            drawLens(frameCopy, crop, x, y, half, disc, stencilRef);
        }
    }

    private static void copyFrame() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (frameCopy == -1 || copyWidth != main.f_83915_ || copyHeight != main.f_83916_) {
            releaseCopy();
            frameCopy = createTexture(main.f_83915_, main.f_83916_, GL11.GL_LINEAR);
            copyWidth = main.f_83915_;
            copyHeight = main.f_83916_;
        }
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._bindTexture(frameCopy);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, copyWidth, copyHeight);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
    }

    /**
     * A quad (or disc) centred on the lens; a point p samples the image at the screen centre plus
     * (p - lens centre) / crop, which is linear, so per-vertex UVs carry the mapping.
     */
    private static void drawLens(int texture, float crop, float x, float y, float half, boolean disc,
                                 int stencilRef) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        float width = main.f_83915_;
        float height = main.f_83916_;

        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int func = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
        int ref = GL11.glGetInteger(GL11.GL_STENCIL_REF);
        int valueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
        int writeMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
        int fail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
        int depthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
        int pass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
        boolean[] colorMask = new boolean[4];
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) {
                colorMask[i] = mask.get(i) != 0;
            }
        }
        int savedTexture = RenderSystem.getShaderTexture(0);

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.colorMask(true, true, true, true);
        if (stencilRef >= 0) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            RenderSystem.stencilMask(0);
            RenderSystem.stencilFunc(GL11.GL_EQUAL, stencilRef, 0xFF);
            RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        } else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        try {
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            if (disc) {
                builder.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85817_);
                vertex(builder, x, y, x, y, crop, width, height);
                for (int i = 0; i <= DISC_SEGMENTS; i++) {
                    float angle = i * (float) (Math.PI * 2.0) / DISC_SEGMENTS;
                    vertex(builder, x + Mth.m_14089_(angle) * half, y + Mth.m_14031_(angle) * half,
                            x, y, crop, width, height);
                }
            } else {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
                vertex(builder, x - half, y - half, x, y, crop, width, height);
                vertex(builder, x + half, y - half, x, y, crop, width, height);
                vertex(builder, x + half, y + half, x, y, crop, width, height);
                vertex(builder, x - half, y + half, x, y, crop, width, height);
            }
            BufferUploader.m_231202_(builder.m_231175_());
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderTexture(0, savedTexture);
            if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            RenderSystem.depthMask(depthMask);
            RenderSystem.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            RenderSystem.stencilMask(writeMask);
            RenderSystem.stencilFunc(func, ref, valueMask);
            RenderSystem.stencilOp(fail, depthFail, pass);
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST); else GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
    }

    private static void vertex(BufferBuilder builder, float px, float py, float cx, float cy, float crop,
                               float width, float height) {
        float u = (width * 0.5f + (px - cx) / crop) / width;
        float v = (height * 0.5f + (py - cy) / crop) / height;
        builder.m_5483_(px / width * 2.0f - 1.0f, py / height * 2.0f - 1.0f, 0.0).m_7421_(u, v).m_5752_();
    }

    private static int createTexture(int width, int height, int filter) {
        int texture = TextureUtil.generateTextureId();
        GlStateManager._bindTexture(texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return texture;
    }

    // --- gun pullback -------------------------------------------------------------------------

    /**
     * How far to slide the gun toward the eye so the eyepiece fills the configured share of the
     * screen height: at depth s / (f H / 2) its radius is f H / 2 pixels.
     */
    public static float gunPullback(float aim) {
        if (!useInlinePass()) {
            return 0.0f;
        }
        float share = TaczPipConfig.CLIENT.gunPullback.get().floatValue();
        float distance = InlineScopePass.eyepieceDistance();
        float size = InlineScopePass.eyepieceSize();
        if (share <= 0.0f || distance <= 0.0f || size <= 0.0f) {
            return 0.0f;
        }
        float screenHeight = Minecraft.m_91087_().m_91385_().f_83916_;
        float pull = distance - size / (share * screenHeight * 0.5f);
        pull = Math.min(pull, distance - MIN_EYE_DISTANCE);
        return pull > 0.0f ? pull * aim : 0.0f;
    }

    // --- lifecycle ----------------------------------------------------------------------------

    /** Leaving the world: frees the images and the history snapshots. */
    public static void release() {
        renderingPip = false;
        lensFrame = Long.MIN_VALUE;
        releaseReal();
        releaseCopy();
        if (normalHistory != null) {
            normalHistory.close();
            normalHistory = null;
        }
        if (pipHistory != null) {
            pipHistory.close();
            pipHistory = null;
        }
    }

    private static void releaseReal() {
        realValid = false;
        if (realTexture != -1) {
            TextureUtil.releaseTextureId(realTexture);
            GL30.glDeleteFramebuffers(realFramebuffer);
            realTexture = -1;
            realFramebuffer = -1;
        }
    }

    private static void releaseCopy() {
        if (frameCopy != -1) {
            TextureUtil.releaseTextureId(frameCopy);
            frameCopy = -1;
        }
    }
}
