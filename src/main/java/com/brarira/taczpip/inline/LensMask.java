package com.brarira.taczpip.inline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A per-frame mask, limited to the lens region, of the main target's pixels that carry one of the
 * given stencil references, together with the lens cover histories.
 */
@OnlyIn(Dist.CLIENT)
final class LensMask {

    /**
     * The texture unit that holds the mask: the highest combined texture unit the GPU offers,
     * capped at 128 units and never below the 16-unit floor.
     */
    private static int unit = -1;

    /** Resolved once. */
    static int unit() {
        if (unit < 0) {
            int available = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            int floor = 16;
            int cap = 128;
            // Example: 32 available units give unit 31, 8 give 15, and 192 give 127.
            unit = Math.max(floor, Math.min(available, cap)) - 1;
        }
        return unit;
    }

    private static int texture = -1;

    /** Framebuffer the stencil mask is blitted into. */
    private static int framebuffer = -1;

    /** The depth-stencil renderbuffer attached to {@link #framebuffer}; the blit copies the stencil into it. */
    private static int depthStencil = -1;
    private static int width;
    private static int height;

    /** The frame the mask was last filled in, or {@link Long#MIN_VALUE}. Matched by frame, not remembered. */
    private static long capturedFrame = Long.MIN_VALUE;

    /** Where the lens was centred on the mask, in window pixels, when it was last captured. */
    private static float capturedX;
    private static float capturedY;

    private LensMask() {}

    /** Whether the mask captured in the previous frame is there at this window size. */
    static boolean usable(long frame, int frameWidth, int frameHeight) {
        // Only a capture from exactly the previous frame counts. The Long.MIN_VALUE stamp does not
        // match an ordinary frame number.
        return texture != -1
                && capturedFrame == frame - 1
                && width == frameWidth
                && height == frameHeight;
    }

    static int texture() {
        return texture;
    }

    static int framebuffer() {
        return framebuffer;
    }

    static int width() {
        return width;
    }

    static int height() {
        return height;
    }

    static boolean capturedIn(long frame) {
        return capturedFrame == frame;
    }

    /** The kept draw mask if it was kept in {@code frame}, otherwise -1. */
    static int drawnTexture(long frame) {
        return drawnFrame == frame ? drawnTexture : -1;
    }

    /**
     * Copy the mask captured in the previous frame into the drawn texture before it is cleared.
     * Done at most once per frame.
     */
    private static void keepDrawn(long frame) {
        // Only the previous frame's capture is worth keeping, and only before this frame's first
        // clear. Once drawnFrame equals frame, the mask may already hold this frame's content, so
        // a later call must not copy it again.
        if (drawnFrame == frame || capturedFrame != frame - 1) return;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawnFramebuffer);
        // The scissor test also limits blit destinations, so a scissor left over from an earlier
        // pass would copy only part of the mask.
        RenderSystem.disableScissor();
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        drawnFrame = frame;
    }

    static float capturedX() {
        return capturedX;
    }

    static float capturedY() {
        return capturedY;
    }

    /**
     * Fill the mask from the main target's stencil: inside the lens region, every pixel whose
     * stencil equals one of the first {@code refCount} entries of {@code stencilRefs} turns white.
     */
    static void capture(int[] stencilRefs, int refCount, boolean clear, long frame, float lensX, float lensY, float lensRadius) {
        // An empty reference list returns before the mask is allocated or touched, so
        // capturedFrame keeps its old value.
        if (refCount == 0) return;

        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (!main.isStencilEnabled()) return;

        ensure(main.f_83915_, main.f_83916_);
        if (clear) keepDrawn(frame);

        // bound the work to the lens disc plus a small margin, clamped to the window
        int reach = (int) Math.ceil(lensRadius) + 2;
        int x0 = Math.max(0, (int) Math.floor(lensX) - reach);
        int y0 = Math.max(0, (int) Math.floor(lensY) - reach);
        int x1 = Math.min(width, (int) Math.ceil(lensX) + reach);
        int y1 = Math.min(height, (int) Math.ceil(lensY) + reach);
        if (x1 <= x0 || y1 <= y0) return;

        // copy the stencil of the lens region over from the main target
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        // Stencil blits allow only GL_NEAREST filtering. Using the same rectangle on both sides
        // keeps the mask aligned pixel for pixel with the main target.
        GL30.glBlitFramebuffer(x0, y0, x1, y1, x0, y0, x1, y1,
                GL30.GL_STENCIL_BUFFER_BIT, GL30.GL_NEAREST);

        // from here on the targets are ours, not main
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        // The stencil test state is read from GL so it can be put back exactly as found after the
        // direct toggle below.
        boolean stencilWasOn = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        if (clear) {
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }

        // scissor the passes to the lens region
        RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);

        // the stencil test is enabled directly on GL, bypassing RenderSystem's cached state
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        // With a zero write mask and KEEP ops, the quads test the copied stencil without changing
        // it, so every reference in the loop sees the same values.
        RenderSystem.stencilMask(0);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        // The blit copies no depth, so the depth content of the attachment is never set here and
        // must not decide what passes.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::m_172808_);

        // one white full-screen quad per reference, drawn only where the stencil equals it,
        // in NDC under identity matrices
        withScreenMatrices(() -> {
            // Each pass adds white where its reference matches and leaves other pixels untouched,
            // so the result is the union of all references. refCount must not exceed
            // stencilRefs.length.
            for (int i = 0; i < refCount; i++) {
                RenderSystem.stencilFunc(GL11.GL_EQUAL, stencilRefs[i], 0xFF);
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                bb.m_5483_(-1, -1, 0).m_5752_();
                bb.m_5483_(1, -1, 0).m_5752_();
                bb.m_5483_(1, 1, 0).m_5752_();
                bb.m_5483_(-1, 1, 0).m_5752_();
                BufferUploader.m_231202_(bb.m_231175_());
            }
        });

        RenderSystem.disableScissor();
        RenderSystem.stencilMask(0xFF);
        if (!stencilWasOn) GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.enableDepthTest();

        main.m_83947_(false);
        capturedFrame = frame;
        capturedX = lensX;
        capturedY = lensY;
    }

    /**
     * Draw the lens cover from the {@code depth} texture into the current cover history and, when
     * the previous frame left a history, into the mask's alpha channel.
     */
    static void addCover(boolean clear, long frame, float lensX, float lensY, float radius, int depth, boolean pack) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // A non-positive depth texture or a missing cover shader returns before anything is
        // allocated.
        if (depth <= 0 || LensCoverShader.get(pack, true) == null) return;

        ensure(main.f_83915_, main.f_83916_);
        if (clear) keepDrawn(frame);

        int reach = (int) Math.ceil(radius) + 2;
        int x0 = Math.max(0, (int) Math.floor(lensX) - reach);
        int y0 = Math.max(0, (int) Math.floor(lensY) - reach);
        int x1 = Math.min(width, (int) Math.ceil(lensX) + reach);
        int y1 = Math.min(height, (int) Math.ceil(lensY) + reach);
        if (x1 <= x0 || y1 <= y0) return;

        int previous = historyCurrent;
        int current = 1 - previous;
        // The history counts only when it was written exactly the frame before. After ensure or
        // release resets historyFrame, or after a skipped frame, the mask alpha is left alone for
        // one frame. A second call in the same frame also finds historyFrame equal to frame and
        // skips the mask.
        boolean previousValid = historyFrame == frame - 1;
        boolean stencilWasOn = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        if (stencilWasOn) GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // drawCoverDisc replaces shader textures 0 and 1; they are put back below.
        int savedTexture0 = RenderSystem.getShaderTexture(0);
        int savedTexture1 = RenderSystem.getShaderTexture(1);

        // this frame's cover goes into the history slot that is not being read
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, historyFramebuffer[current]);
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        GL11.glClearColor(0, 0, 0, 0);
        // The whole history is cleared before scissoring, so pixels outside this frame's disc read
        // zero next frame.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);
        drawCoverDisc(LensCoverShader.get(pack, true), depth, historyTexture[previous], lensX, lensY, radius);

        // the mask only takes the cover's alpha, and only once a previous history exists
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        RenderSystem.disableScissor();
        // This clears to zero because the clear colour was set to 0, 0, 0, 0 above.
        if (clear) GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        if (previousValid) {
            RenderSystem.enableScissor(x0, y0, x1 - x0, y1 - y0);
            // Writing only alpha keeps the white RGB that capture put into the mask.
            RenderSystem.colorMask(false, false, false, true);
            drawCoverDisc(LensCoverShader.get(pack, false), depth, historyTexture[previous], lensX, lensY, radius);
        }
        // The slot swap comes after both draws, so both read the same previous history.
        historyCurrent = current;
        historyFrame = frame;

        RenderSystem.setShaderTexture(0, savedTexture0);
        RenderSystem.setShaderTexture(1, savedTexture1);
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        if (stencilWasOn) GL11.glEnable(GL11.GL_STENCIL_TEST);
        main.m_83947_(false);
    }

    /** A triangle fan over the lens disc, in NDC, sampling the depth on unit 0 and the previous cover on unit 1. */
    private static void drawCoverDisc(ShaderInstance shader, int depth, int previousCover, float lensX, float lensY, float radius) {
        RenderSystem.setShaderTexture(0, depth);
        RenderSystem.setShaderTexture(1, previousCover);
        RenderSystem.setShader(() -> shader);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85814_);
        // Pixels map to NDC as p / size * 2 - 1, so x = 960 on a 1920-wide mask gives 0.
        bb.m_5483_(lensX / width * 2 - 1, lensY / height * 2 - 1, 0).m_5752_();
        // The loop runs COVER_SEGMENTS + 1 times so the last rim vertex repeats the first and
        // closes the fan. With 48 segments this gives 50 vertices, counting the centre.
        for (int i = 0; i <= COVER_SEGMENTS; i++) {
            float angle = i * (float) (Math.PI * 2) / COVER_SEGMENTS;
            float x = lensX + Mth.m_14089_(angle) * radius;
            float y = lensY + Mth.m_14031_(angle) * radius;
            bb.m_5483_(x / width * 2 - 1, y / height * 2 - 1, 0).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Two single-channel cover histories, alternated each frame: one is written while the other is read. */
    private static final int[] historyTexture = {-1, -1};

    private static final int[] historyFramebuffer = {-1, -1};

    private static int historyCurrent;

    private static long historyFrame = Long.MIN_VALUE;

    private static int drawnTexture = -1;
    private static int drawnFramebuffer = -1;
    private static long drawnFrame = Long.MIN_VALUE;

    /** Bind the mask to its own unit, leaving the active unit as it was. */
    static void bind() {
        if (texture == -1) return;

        int previous = GlStateManager._getActiveTexture();

        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);

        GL13.glActiveTexture(previous);
    }

    /** Draw the mask as a full-screen quad at {@code depthNdc}, shifted by {@code dx}, {@code dy} pixels. */
    static void drawDepthStamp(float dx, float dy, float depthNdc) {
        // The shift is carried in the texture coordinates. dx = 10 on a 1920-wide mask gives u0 ≈
        // -0.0052, so the mask appears 10 pixels to the right, and CLAMP_TO_EDGE repeats its edge
        // pixels into the uncovered strip.
        float u0 = -dx / width;
        float v0 = -dy / height;

        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, texture);

        // full-screen quad in NDC; the texture coordinates carry the shift
        withScreenMatrices(() -> {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            bb.m_5483_(-1, -1, depthNdc).m_7421_(u0, v0).m_5752_();
            bb.m_5483_(1, -1, depthNdc).m_7421_(u0 + 1, v0).m_5752_();
            bb.m_5483_(1, 1, depthNdc).m_7421_(u0 + 1, v0 + 1).m_5752_();
            bb.m_5483_(-1, 1, depthNdc).m_7421_(u0, v0 + 1).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
        });
    }

    /**
     * Run a draw with identity model-view and projection matrices, so positions are given in NDC,
     * then give back the caller's projection matrix, vertex sorting and model-view.
     */
    static void withScreenMatrices(Runnable draw) {
        // The projection is copied before it is replaced. Restoring in finally keeps a draw that
        // throws from leaving identity matrices in place.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);

        try {
            draw.run();
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Forget the captured mask. */
    static void forget() {
        // Only the frame stamp is cleared; the GL objects stay allocated for reuse.
        capturedFrame = Long.MIN_VALUE;
    }

    private static void ensure(int frameWidth, int frameHeight) {
        // Any size change recreates every object, and release resets all frame stamps, so no
        // history or kept mask survives a resize. A zero size makes later captures return at the
        // bounds check.
        if (texture != -1 && width == frameWidth && height == frameHeight) return;

        release();
        width = frameWidth;
        height = frameHeight;

        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Unbinding again through GlStateManager keeps its cached binding in step with the raw GL
        // call above.
        GlStateManager._bindTexture(0);

        // The stencil blit needs a stencil attachment on the target, hence a depth-stencil
        // renderbuffer. Nothing samples it, so a renderbuffer is enough.
        depthStencil = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthStencil);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);

        // Two cover histories: each frame writes one while reading the other.
        for (int i = 0; i < 2; i++) {
            historyTexture[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, historyTexture[i]);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, width, height, 0,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

            historyFramebuffer[i] = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, historyFramebuffer[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, historyTexture[i], 0);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GlStateManager._bindTexture(0);
        historyFrame = Long.MIN_VALUE;

        // The copy of the previous frame's mask made by keepDrawn.
        drawnTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, drawnTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        drawnFramebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, drawnFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, drawnTexture, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GlStateManager._bindTexture(0);
        drawnFrame = Long.MIN_VALUE;

        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL30.GL_RENDERBUFFER, depthStencil);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        // Binding the new handle here means a resize does not leave the deleted texture on the
        // mask unit.
        bind();
    }

    static void release() {
        // Every handle returns to -1, so a second call deletes nothing.
        if (texture != -1) GL11.glDeleteTextures(texture);
        if (framebuffer != -1) GL30.glDeleteFramebuffers(framebuffer);
        if (depthStencil != -1) GL30.glDeleteRenderbuffers(depthStencil);
        for (int i = 0; i < 2; i++) {
            if (historyTexture[i] != -1) GL11.glDeleteTextures(historyTexture[i]);
            if (historyFramebuffer[i] != -1) GL30.glDeleteFramebuffers(historyFramebuffer[i]);
            historyTexture[i] = -1;
            historyFramebuffer[i] = -1;
        }
        historyFrame = Long.MIN_VALUE;
        if (drawnTexture != -1) GL11.glDeleteTextures(drawnTexture);
        if (drawnFramebuffer != -1) GL30.glDeleteFramebuffers(drawnFramebuffer);
        drawnTexture = -1;
        drawnFramebuffer = -1;
        drawnFrame = Long.MIN_VALUE;
        texture = -1;
        framebuffer = -1;
        depthStencil = -1;
        capturedFrame = Long.MIN_VALUE;
    }

    private static final int COVER_SEGMENTS = 48;
}
