/*
 * Runs an inline scope pass that draws the world twice, as a normal view and a magnified scope
 * view, through patched shader programs using two-instance draws and clip planes. Each frame,
 * recordLens keeps the lens circle projected to screen pixels. The next prepareFrame extrapolates
 * that circle and uploads per-slot uniform blocks into one buffer bound at UBO_BINDING, and
 * beginWorld lays lens depth before world drawing. While the world draws, drawElements and
 * beginChunkDraw pick by current program and draw framebuffer whether to draw both views;
 * suspend/resume and endWorld/endLevel switch to the hand or inactive slot. Mask, cover,
 * aperture-probe and blur hooks are keyed to frameIndex, and any runtime failure sets a sticky
 * flag that turns the whole pass off.
 */
package com.brarira.taczpip.inline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.config.TaczPipConfig;
import com.tacz.guns.compat.oculus.OculusCompat;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.nio.FloatBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

@OnlyIn(Dist.CLIENT)
public final class InlineScopePass {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Binding point that registerProgram attaches each TaczPipInline block to and that bindSlot
     * fills with one slot's range.
     */
    public static final int UBO_BINDING = 11;
    /**
     * One slot's block: upload writes 4 header vec4s (16 floats) plus 8 plane vec4s (32 floats),
     * so 48 floats times 4 bytes gives 192.
     */
    private static final int BLOCK_BYTES = 192;
    private static final int SLOT_NORMAL = 0;
    private static final int SLOT_SCOPE = 1;
    private static final int SLOT_INACTIVE = 2;
    private static final int SLOT_HAND = 3;
    /**
     * Number of slot regions in the buffer; ensureUbo sizes it as SLOTS times slotStride.
     */
    private static final int SLOTS = 4;

    /**
     * Vertex-patched programs without a shader pack go in patchedPrograms, and pack programs go in
     * packPrograms; drawsBothViews checks only the set matching shaderPath.
     */
    private static final IntOpenHashSet patchedPrograms = new IntOpenHashSet();
    private static final IntOpenHashSet packPrograms = new IntOpenHashSet();
    /**
     * Both are pushed in from outside through setCurrentProgram and setDrawFramebuffer and only
     * read by drawsBothViews.
     */
    private static int currentProgram;
    private static int currentDrawFramebuffer;
    /**
     * -1 means the buffer is not created yet; slotStride is BLOCK_BYTES rounded up to the driver's
     * offset alignment.
     */
    private static int ubo = -1;
    private static int slotStride;
    /**
     * Once set, nothing here clears it, so the pass stays off until the class is reloaded.
     */
    private static boolean failed;
    private static boolean warnedNoFragmentEdge;
    private static String skipReason = "";
    /**
     * frameActive means prepareFrame uploaded this frame; worldActive spans beginWorld to endWorld
     * or endLevel; suspended means the hand slot is bound.
     */
    private static boolean frameActive;
    private static boolean worldActive;
    private static boolean clipEnabled;
    private static boolean shaderPath;
    private static boolean suspended;
    /**
     * Cache of the slot last bound, so repeated binds skip the GL call; -1 means none yet.
     */
    private static int boundSlot = -1;
    /**
     * beginWorld adds at most six ids (the main target plus five level targets), which fits in
     * seven entries.
     */
    private static final int[] worldTargets = new int[7];
    private static int worldTargetCount;
    private static float prefillX, prefillY, prefillR;
    private static boolean maskOn;
    private static float maskDx, maskDy;
    private static float bandOut, bandIn;
    /**
     * NaN marks "no earlier camera sample", so the first measureMotion counts no turn.
     */
    private static float lastYaw = Float.NaN, lastPitch;
    /**
     * frameIndex advances once per prepareFrame; the frame stamps below compare against it, and
     * Long.MIN_VALUE means never.
     */
    private static long frameIndex;
    private static long maskFrame = Long.MIN_VALUE;
    private static long recordedFrame = Long.MIN_VALUE;
    private static boolean hasPrevious, hasOlder;
    /**
     * Current lens circle from recordLens, plus the centres from the two recorded frames before
     * it, used to extrapolate motion.
     */
    private static float lensX, lensY, lensR, lensOuterR;
    private static float previousX, previousY, previousR, olderX, olderY;
    /**
     * Set by prepareFrame and read by scopeCullPlanes in the same frame.
     */
    private static float cullX0, cullX1, cullY0, cullY1, cullZoom;
    private static int handInset;
    private static float eyepieceDistance, eyepieceDepth, eyepieceSize;

    private InlineScopePass() {
    }

    public static boolean isSupported() {
        return !failed;
    }

    public static boolean isFrameActive() {
        return frameActive;
    }

    /**
     * Programs that lack the TaczPipInline block are ignored. Otherwise the block is tied to
     * UBO_BINDING and the mask sampler is pointed at LensMask.unit(). Only vertex-patched programs
     * are tracked for two-view drawing.
     */
    public static void registerProgram(int program, boolean vertexPatched, boolean shaderPack) {
        if (program <= 0 || failed) {
            return;
        }
        try {
            int index = GL31.glGetUniformBlockIndex(program, "TaczPipInline");
            if (index == GL31.GL_INVALID_INDEX) {
                return;
            }
            ensureUbo();
            GL31.glUniformBlockBinding(program, index, UBO_BINDING);

            int sampler = GL20.glGetUniformLocation(program, "taczpip_MaskTex");
            if (sampler >= 0) {
                // The program is switched only to set the sampler and then switched back, so the
                // caller's bound program is left as it was.
                int bound = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
                GL20.glUseProgram(program);
                GL20.glUniform1i(sampler, LensMask.unit());
                GL20.glUseProgram(bound);
            }

            if (vertexPatched) {
                (shaderPack ? packPrograms : patchedPrograms).add(program);
            }
        } catch (RuntimeException e) {
            fail("registering a shader program", e);
        }
    }

    /**
     * Clearing currentProgram keeps a deleted id from still matching a later lookup.
     */
    public static void unregisterProgram(int program) {
        patchedPrograms.remove(program);
        packPrograms.remove(program);
        if (currentProgram == program) {
            currentProgram = 0;
        }
    }

    public static void ensureReady() {
        if (failed) {
            return;
        }
        try {
            ensureUbo();
        } catch (RuntimeException e) {
            fail("creating the scope view's uniform buffer", e);
        }
    }

    public static void setCurrentProgram(int program) {
        currentProgram = program;
    }

    public static void setDrawFramebuffer(int framebuffer) {
        currentDrawFramebuffer = framebuffer;
    }

    /**
     * Sets up this frame from the lens recorded in the previous frame index. On every early return
     * frameActive stays false and skipReason records why.
     */
    public static void prepareFrame() {
        frameIndex++;
        frameActive = false;

        if (failed || (patchedPrograms.isEmpty() && packPrograms.isEmpty())) {
            skipReason = failed ? "failed" : "no patched programs";
            return;
        }

        if (!PipScopeRenderer.useInlinePass()) {
            skipReason = "inline pass not wanted";
            return;
        }
        // A radius of 0.5 px or less counts as no lens.
        if (recordedFrame != frameIndex - 1 || lensR <= 0.5f) {
            skipReason = "no lens last frame (recorded " + (frameIndex - recordedFrame) + " frames ago)";
            return;
        }
        skipReason = "";

        float dx = 0.0f;
        float dy = 0.0f;
        float dr = 0.0f;

        // Radius growth is passed with bounds 0 and a quarter of the radius. The centre is
        // extrapolated only when the last two steps are steady; for example, steps (10,0) then
        // (9,0) agree in direction and have a length ratio of about 1.11.
        if (hasPrevious) {
            float limit = lensR * 0.25f;
            dr = Mth.m_14036_(lensR - previousR, 0.0f, limit);
            float stepX = lensX - previousX;
            float stepY = lensY - previousY;
            if (hasOlder && isSteady(stepX, stepY, previousX - olderX, previousY - olderY)) {
                dx = Mth.m_14036_(stepX, -limit, limit);
                dy = Mth.m_14036_(stepY, -limit, limit);
            }
        }

        float cx = lensX + dx;
        float cy = lensY + dy;
        // A 1 px margin is added to the predicted radius; the outer reach gets the same growth and
        // margin on top of coverRadius.
        float r = lensR + dr + 1.0f;

        shaderPath = OculusCompat.isUsingRenderPack();

        float reach = coverRadius();
        float outer = reach + dr + 1.0f;

        if (!LensShaderPatcher.isFragmentEdgeCompiled() && !warnedNoFragmentEdge) {
            warnedNoFragmentEdge = true;
            LOGGER.info("[TaCZ-PiP] INLINE was selected after the shaders loaded, so the lens edge is octagonal for now. Reload resources (F3+T) or restart for an exact circle.");
        }

        RenderTarget main = Minecraft.m_91087_().m_91385_();

        // Pixel movement of the lens over the last step. handInset is the radius growth plus the
        // centre step, capped at 64, and upload adds it only to the hand slot.
        float lastMove = hasPrevious
                ? (float) Math.hypot(lensX - previousX, lensY - previousY) + Math.abs(lensR - previousR)
                : 0.0f;
        handInset = hasPrevious
                ? Math.min(Mth.m_14167_(Math.max(lensR - previousR, 0.0f)
                + (float) Math.hypot(lensX - previousX, lensY - previousY)), 64)
                : 0;
        // The band width uses whichever is larger, the predicted shift or the last actual move.
        measureMotion(main.f_83916_, Math.max((float) Math.hypot(dx, dy), lastMove));

        // maskDx/maskDy shift the captured mask from where LensMask captured it to the predicted
        // centre; they are zero when no mask is usable.
        maskOn = LensMask.usable(frameIndex, main.f_83915_, main.f_83916_);
        maskDx = maskOn ? cx - LensMask.capturedX() : 0.0f;
        maskDy = maskOn ? cy - LensMask.capturedY() : 0.0f;

        try {
            ensureUbo();
            upload(PipScopeRenderer.getCurrentZoom(), cx, cy, r, outer, main.f_83915_, main.f_83916_);
        } catch (RuntimeException e) {
            fail("uploading the scope view", e);
            return;
        }

        prefillX = cx;
        prefillY = cy;
        prefillR = r;

        // Pixel box to NDC. With width 1920, cx 960 and bound 101: cullX0 = 859/1920*2-1 ≈ -0.105
        // and cullX1 ≈ 0.105.
        float bound = (maskOn ? outer : r) + 1.0f;
        cullZoom = PipScopeRenderer.getCurrentZoom();
        cullX0 = (cx - bound) / main.f_83915_ * 2.0f - 1.0f;
        cullX1 = (cx + bound) / main.f_83915_ * 2.0f - 1.0f;
        cullY0 = (cy - bound) / main.f_83916_ * 2.0f - 1.0f;
        cullY1 = (cy + bound) / main.f_83916_ * 2.0f - 1.0f;
        // Reached only after a successful upload, so every later hook can rely on the buffer
        // holding this frame's data.
        frameActive = true;
    }

    private static long eyepieceFrame = Long.MIN_VALUE;
    private static float appliedPullback;
    private static long pullbackFrame = Long.MIN_VALUE;

    private static final float OPENING_OF_MESH = 0.75f;
    private static final float PROBE_MIN_AIM = 0.98f;

    /**
     * Keeps the largest screenRadius*depth reported in a frame. The distance includes the pullback
     * only if notePullback already ran this frame, so call order matters.
     */
    public static void noteEyepiece(float depth, float screenRadius) {
        if (!(depth > 0.0f && screenRadius > 0.0f)) {
            return;
        }
        float size = screenRadius * depth;
        if (eyepieceFrame == frameIndex && size <= eyepieceSize) {
            return;
        }
        eyepieceFrame = frameIndex;
        eyepieceDistance = depth + (pullbackFrame == frameIndex ? appliedPullback : 0.0f);
        eyepieceDepth = depth;
        eyepieceSize = size;
    }

    /**
     * Values from the current or the previous frame still count; anything older reads as 0.
     */
    public static float eyepieceDistance() {
        return eyepieceFrame >= frameIndex - 1 ? eyepieceDistance : 0.0f;
    }

    public static float eyepieceSize() {
        if (eyepieceFrame < frameIndex - 1) {
            return 0.0f;
        }
        float measured = ApertureProbe.size(PipScopeRenderer.getOpticKey(),
                Minecraft.m_91087_().m_91385_().f_83916_);
        // A probe measurement wins when positive; otherwise 75% of the mesh-derived size is used.
        return measured > 0.0f ? measured : eyepieceSize * OPENING_OF_MESH;
    }

    public static void probeAperture() {
        // A probe is requested only on a frame where the lens, the eyepiece and the mask were all
        // captured, the inline pass is wanted and aiming is at least 0.98. The search radius for a
        // 100 px lens is 100*1.2+8 = 128.
        if (failed || recordedFrame != frameIndex || eyepieceFrame != frameIndex
                || !LensMask.capturedIn(frameIndex)
                || !PipScopeRenderer.useInlinePass()
                || PipScopeRenderer.getAimingProgress() < PROBE_MIN_AIM) {
            return;
        }
        ApertureProbe.request(LensMask.framebuffer(), LensMask.width(), LensMask.height(),
                lensX, lensY, Math.max(lensOuterR, lensR) * 1.2f + 8.0f,
                eyepieceDepth, PipScopeRenderer.getOpticKey());
    }

    public static void notePullback(float pullback) {
        appliedPullback = pullback;
        pullbackFrame = frameIndex;
    }

    public static float currentPullback() {
        return pullbackFrame == frameIndex ? appliedPullback : 0.0f;
    }

    /**
     * Steps count as steady when the cosine between them exceeds 0.9 (within about 26 degrees) and
     * their lengths differ by less than a factor of two; near-zero steps never count.
     */
    private static boolean isSteady(float x, float y, float lastX, float lastY) {
        float length = (float) Math.hypot(x, y);
        float lastLength = (float) Math.hypot(lastX, lastY);
        if (length < 0.001f || lastLength < 0.001f) {
            return false;
        }
        float ratio = length / lastLength;
        return (x * lastX + y * lastY) / (length * lastLength) > 0.9f && ratio > 0.5f && ratio < 2.0f;
    }

    /**
     * Reach around the lens used for mask capture and the outer band; a 100 px lens gives
     * 100*1.15+12 = 127.
     */
    private static float coverRadius() {
        return Math.max(lensOuterR, lensR) * 1.15f + 12.0f;
    }

    /**
     * Scope culling applies only during active, unsuspended world drawing and, with a shader pack,
     * never during the shadow pass.
     */
    public static boolean wantsScopeCulling() {
        if (!worldActive || suspended) {
            return false;
        }
        return !shaderPath || !OculusCompat.isRenderShadow();
    }

    /**
     * Fills 16 floats as four planes. Each plane combines row 0 or 1 of the matrix with the w row,
     * so a point passes when cullZoom*x/w lies within [cullX0, cullX1], and likewise for y. That
     * matches the magnified scope view.
     */
    public static void scopeCullPlanes(Matrix4fc viewProjection, float[] planes) {
        Vector4f row0 = viewProjection.getRow(0, new Vector4f());
        Vector4f row1 = viewProjection.getRow(1, new Vector4f());
        Vector4f row3 = viewProjection.getRow(3, new Vector4f());

        plane(planes, 0, row0, cullZoom, row3, -cullX0);
        plane(planes, 1, row0, -cullZoom, row3, cullX1);
        plane(planes, 2, row1, cullZoom, row3, -cullY0);
        plane(planes, 3, row1, -cullZoom, row3, cullY1);
    }

    private static void plane(float[] planes, int index, Vector4f axis, float axisScale,
                              Vector4f w, float wScale) {
        // Plane index selects a block of four coefficients in the flat output array.
        int o = index * 4;
        planes[o] = axis.x * axisScale + w.x * wScale;
        planes[o + 1] = axis.y * axisScale + w.y * wScale;
        planes[o + 2] = axis.z * axisScale + w.z * wScale;
        planes[o + 3] = axis.w * axisScale + w.w * wScale;
    }

    /**
     * Turns camera rotation since the last call into pixels. Height 1080 with a 70 degree fov
     * gives 540/tan(35°)*π/180 ≈ 13.5 px per degree. The inner band is scaled by zoom because the
     * scope view magnifies that motion.
     */
    private static void measureMotion(int height, float lensShift) {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = mc.f_91063_.m_109153_();
        float yaw = camera.m_90590_();
        float pitch = camera.m_90589_();
        float turned = Float.isNaN(lastYaw)
                ? 0.0f
                : (float) Math.hypot(Mth.m_14177_(yaw - lastYaw), pitch - lastPitch);
        lastYaw = yaw;
        lastPitch = pitch;

        double fov = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
        float pixelsPerDegree = (float) (height * 0.5 / Math.tan(fov * 0.5) * Math.PI / 180.0);
        float shift = turned * pixelsPerDegree;

        // Total motion under half a pixel disables both bands.
        if (shift + lensShift < 0.5f) {
            bandOut = 0.0f;
            bandIn = 0.0f;
            return;
        }
        bandOut = shift + lensShift + 2.0f;
        float zoom = PipScopeRenderer.getCurrentZoom();
        bandIn = shift * zoom + lensShift + 2.0f;
    }

    /**
     * With a shader pack, only the mask and the normal slot are bound. Otherwise the current world
     * framebuffer ids are gathered and lens depth is laid before the normal slot is bound.
     */
    public static void beginWorld() {
        if (!frameActive || failed) {
            return;
        }
        suspended = false;
        LensMask.bind();

        if (shaderPath) {
            // Shader packs skip the depth pre-fill.
            bindSlot(SLOT_NORMAL);
            worldActive = true;
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();

        // Reset each call so the fixed seven-entry array is refilled rather than appended to
        // across frames.
        worldTargetCount = 0;
        addWorldTarget(main);
        LevelRenderer level = mc.f_91060_;
        addWorldTarget(level.m_109828_());
        addWorldTarget(level.m_109829_());
        addWorldTarget(level.m_109830_());
        addWorldTarget(level.m_109831_());
        addWorldTarget(level.m_109832_());

        try {
            drawPrefill(main.f_83915_, main.f_83916_);
        } catch (RuntimeException e) {
            fail("laying the lens depth", e);
            return;
        }

        // drawPrefill leaves depth testing at LEQUAL; enabling it here makes sure world draws test
        // against the stamped depth.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        bindSlot(SLOT_NORMAL);
        worldActive = true;
    }

    /**
     * With a shader pack, clipping is turned off but the bound slot is left as it is; otherwise
     * the full endWorld runs.
     */
    public static void endLevel() {
        if (!shaderPath) {
            endWorld();
            return;
        }
        worldActive = false;
        suspended = false;
        setClip(false);
    }

    public static void endWorld() {
        worldActive = false;
        suspended = false;
        setClip(false);
        // The inactive slot is never uploaded and stays zeroed.
        bindSlot(SLOT_INACTIVE);
    }

    /**
     * Binds the hand slot with clipping off; this takes effect once and only while the world is
     * active.
     */
    public static void suspend() {
        if (!worldActive || suspended) {
            return;
        }
        suspended = true;
        setClip(false);
        bindSlot(SLOT_HAND);
    }

    public static void resume() {
        if (!suspended) {
            return;
        }
        suspended = false;
        bindSlot(SLOT_NORMAL);
    }

    // Whether the current draw should go out instanced, once per view, with the lens clip planes on.
    private static boolean drawsBothViews() {
        // Has side effects: on the shader path it rebinds the inactive slot for shadow draws and
        // the normal slot otherwise.
        if (suspended) {
            return false;
        }
        if (shaderPath) {
            // The shadow pass stays unclipped on the inactive slot.
            if (OculusCompat.isRenderShadow()) {
                bindSlot(SLOT_INACTIVE);
                return false;
            }
            bindSlot(SLOT_NORMAL);
            return packPrograms.contains(currentProgram);
        }
        // Without a shader pack, both the program and the target framebuffer must belong to the
        // world.
        return patchedPrograms.contains(currentProgram) && isWorldTarget(currentDrawFramebuffer);
    }

    public static void beforeSky() {
        if (worldActive) {
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Returns true when it has already issued the draw as two instances with clipping on; false
     * means nothing was drawn here and clipping is off.
     */
    public static boolean drawElements(int mode, int count, int type, long indices) {
        if (!worldActive) {
            if (clipEnabled) {
                setClip(false);
            }
            return false;
        }
        if (!drawsBothViews()) {
            setClip(false);
            return false;
        }
        setClip(true);
        GL31.glDrawElementsInstanced(mode, count, type, indices, 2);
        return true;
    }

    /**
     * Enables clipping for a two-view chunk draw and reports whether it did; no draw is issued
     * here.
     */
    public static boolean beginChunkDraw() {
        if (!worldActive) {
            return false;
        }
        if (!drawsBothViews()) {
            setClip(false);
            return false;
        }
        setClip(true);
        return true;
    }

    public static void bindScopeView() {
        bindSlot(SLOT_SCOPE);
    }

    public static void bindNormalView() {
        bindSlot(SLOT_NORMAL);
    }

    /**
     * Within one frame only the largest projected radius is kept. The first record of a new frame
     * shifts current to previous and previous to older.
     */
    public static void recordLens(float cx, float cy, float cz, float radius,
                                  float meshX, float meshY, float meshRadius, float meshOuterRadius,
                                  Matrix4f projection, Matrix4f modelView) {
        if (!projectLens(cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuterRadius,
                projection, modelView, projected)) {
            return;
        }
        float x = projected[0];
        float y = projected[1];
        float r = projected[2];
        float outer = projected[3];

        if (recordedFrame == frameIndex) {
            if (r <= lensR) {
                return;
            }
        } else {
            // hasOlder must be computed before hasPrevious is overwritten; both require
            // consecutive frame indices.
            hasOlder = hasPrevious && recordedFrame == frameIndex - 1;
            hasPrevious = recordedFrame == frameIndex - 1;
            olderX = previousX;
            olderY = previousY;
            previousX = lensX;
            previousY = lensY;
            previousR = lensR;
            recordedFrame = frameIndex;
        }
        lensX = x;
        lensY = y;
        lensR = r;
        lensOuterR = outer;
    }

    /**
     * Scratch storage shared by every projectLens call; recordLens reads projected straight after
     * the call that fills it.
     */
    private static final float[] projected = new float[4];
    private static final Matrix4f projectMvp = new Matrix4f();
    private static final Vector4f projectCenter = new Vector4f();
    private static final Vector4f projectRim = new Vector4f();

    /**
     * Projects the centre and a point offset by radius along x, maps both to pixels of the main
     * target and takes their distance as the radius. It fails on a non-positive radius or zero w.
     */
    public static boolean projectLens(float cx, float cy, float cz, float radius,
                                      float meshX, float meshY, float meshRadius, float meshOuterRadius,
                                      Matrix4f projection, Matrix4f modelView, float[] out) {
        if (radius <= 0.0f) {
            return false;
        }
        Matrix4f mvp = projectMvp.set(projection).mul(modelView);
        Vector4f center = mvp.transform(projectCenter.set(cx, cy, cz, 1.0f));
        Vector4f rim = mvp.transform(projectRim.set(cx + radius, cy, cz, 1.0f));
        if (center.w == 0 || rim.w == 0) {
            return false;
        }
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // NDC to pixels: x/w = 0.5 on a 1920 wide target gives (0.25+0.5)*1920 = 1440.
        float x = (center.x / center.w * 0.5f + 0.5f) * main.f_83915_;
        float y = (center.y / center.w * 0.5f + 0.5f) * main.f_83916_;
        float rimX = (rim.x / rim.w * 0.5f + 0.5f) * main.f_83915_;
        float rimY = (rim.y / rim.w * 0.5f + 0.5f) * main.f_83916_;
        float r = (float) Math.hypot(rimX - x, rimY - y);

        float outer = r;
        // A positive mesh radius replaces the projected centre with the mesh centre and caps both
        // radii by the projection.
        if (meshRadius > 0.0f) {
            x = meshX;
            y = meshY;
            outer = Math.min(r, meshOuterRadius);
            r = Math.min(r, meshRadius);
        }
        out[0] = x;
        out[1] = y;
        out[2] = r;
        out[3] = outer;
        return true;
    }

    /**
     * Only the first capture in a frame tells LensMask to start a fresh mask.
     */
    public static void captureMask(int[] stencilRefs, int count) {
        if (failed || recordedFrame != frameIndex) {
            return;
        }
        try {
            boolean first = maskFrame != frameIndex;
            maskFrame = frameIndex;
            LensMask.capture(stencilRefs, count, first, frameIndex, lensX, lensY, coverRadius());
        } catch (RuntimeException e) {
            fail("capturing the aperture", e);
        }
    }

    public static void captureCover() {
        if (failed || recordedFrame != frameIndex || !PipScopeRenderer.useInlinePass()) {
            return;
        }
        // With a shader pack, depth comes from setPackDepth this frame. Otherwise captureMask must
        // already have run this frame, so first is false on that path.
        boolean pack = OculusCompat.isUsingRenderPack();
        int depth;
        if (pack) {
            if (packDepthFrame != frameIndex) {
                return;
            }
            depth = packDepth;
        } else {
            if (maskFrame != frameIndex) {
                return;
            }
            depth = Minecraft.m_91087_().m_91385_().m_83980_();
        }
        try {
            boolean first = maskFrame != frameIndex;
            maskFrame = frameIndex;
            LensMask.addCover(first, frameIndex, lensX, lensY, coverRadius(), depth, pack);
        } catch (RuntimeException e) {
            fail("capturing the gun around the aperture", e);
        }
    }

    private static int packDepth = -1;
    private static long packDepthFrame = Long.MIN_VALUE;

    /**
     * Without a full inline frame, only the sight blur can run, and only after noteSight this
     * frame. Failures here disable WorldBlur alone, not the inline pass.
     */
    public static void blurWorld() {
        if (failed) {
            return;
        }
        boolean enabled = TaczPipConfig.CLIENT.worldBlurEnabled.get();

        if (recordedFrame != frameIndex || maskFrame != frameIndex || !PipScopeRenderer.useInlinePass()) {
            if (enabled && sightFrame == frameIndex) {
                blurAroundSight();
            }
            return;
        }

        double strength = sightFrame == frameIndex
                ? TaczPipConfig.CLIENT.worldBlurSights.get()
                : TaczPipConfig.CLIENT.worldBlur.get();
        // Strength is scaled by aiming progress; a drawn mask texture still forces a draw even
        // when the blur amount rounds to nothing.
        float amount = enabled ? (float) (strength * PipScopeRenderer.getAimingProgress()) : 0.0f;
        int drawn = frameActive && maskOn ? LensMask.drawnTexture(frameIndex) : -1;
        if (amount <= 0.003f && drawn <= 0) {
            return;
        }

        boolean pack = OculusCompat.isUsingRenderPack();
        int depth;
        if (pack) {
            if (packDepthFrame != frameIndex) {
                return;
            }
            depth = packDepth;
        } else {
            depth = Minecraft.m_91087_().m_91385_().m_83980_();
        }
        try {
            WorldBlur.draw(depth, pack, amount, TaczPipConfig.CLIENT.worldBlurRadius.get().floatValue(),
                    drawn, maskDx, maskDy, true);
        } catch (RuntimeException e) {
            WorldBlur.disable(e);
        }
    }

    private static long sightFrame = Long.MIN_VALUE;
    private static float sightAiming;

    public static void noteSight(float aiming) {
        sightFrame = frameIndex;
        sightAiming = aiming;
    }

    /**
     * Blurs with no mask texture and no offset; aiming is passed with bounds 0 and 1.
     */
    private static void blurAroundSight() {
        float amount = (float) (TaczPipConfig.CLIENT.worldBlurSights.get() * Mth.m_14036_(sightAiming, 0.0f, 1.0f));
        if (amount <= 0.003f) {
            return;
        }
        boolean pack = OculusCompat.isUsingRenderPack();
        int depth;
        if (pack) {
            if (packDepthFrame != frameIndex) {
                return;
            }
            depth = packDepth;
        } else {
            depth = Minecraft.m_91087_().m_91385_().m_83980_();
        }
        try {
            WorldBlur.draw(depth, pack, amount, TaczPipConfig.CLIENT.worldBlurRadius.get().floatValue(),
                    -1, 0.0f, 0.0f, false);
        } catch (RuntimeException e) {
            WorldBlur.disable(e);
        }
    }

    /**
     * Stamps the depth with the current frame, so it counts only until the next prepareFrame.
     */
    public static void setPackDepth(int depth) {
        packDepth = depth;
        packDepthFrame = frameIndex;
    }

    /**
     * Clears the lens history so prepareFrame skips until a lens is recorded again in the
     * preceding frame. failed is left as it is.
     */
    public static void cleanup() {
        endWorld();
        frameActive = false;
        recordedFrame = Long.MIN_VALUE;
        hasPrevious = false;
        hasOlder = false;
        lensR = 0.0f;
        LensMask.forget();
        ApertureProbe.release();
    }

    /**
     * Skips null targets and those whose f_83920_ is not positive.
     */
    private static void addWorldTarget(RenderTarget target) {
        if (target != null && target.f_83920_ > 0) {
            worldTargets[worldTargetCount++] = target.f_83920_;
        }
    }

    private static boolean isWorldTarget(int framebuffer) {
        for (int i = 0; i < worldTargetCount; i++) {
            if (worldTargets[i] == framebuffer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles all eight clip distances together, and only when the state actually changes.
     */
    private static void setClip(boolean enabled) {
        if (clipEnabled == enabled) {
            return;
        }
        clipEnabled = enabled;
        for (int i = 0; i < 8; i++) {
            if (enabled) {
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0 + i);
            } else {
                GL11.glDisable(GL30.GL_CLIP_DISTANCE0 + i);
            }
        }
    }

    /**
     * Stride rounding: with an alignment of 256, (192+255)/256*256 = 256, so the buffer is 1024
     * bytes; with an alignment of 16 the stride stays 192. The whole buffer is zero-filled before
     * first use.
     */
    private static void ensureUbo() {
        if (ubo != -1) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        int alignment = Math.max(1, GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT));
        slotStride = (BLOCK_BYTES + alignment - 1) / alignment * alignment;
        ubo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, (long) slotStride * SLOTS, GL15.GL_DYNAMIC_DRAW);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, stack.calloc(slotStride * SLOTS));
        }
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        bindSlot(SLOT_INACTIVE);
    }

    /**
     * Binds just this slot's 192 bytes at slot*slotStride to the shared binding point.
     */
    private static void bindSlot(int slot) {
        if (ubo == -1 || boundSlot == slot) {
            return;
        }
        boundSlot = slot;
        GL30.glBindBufferRange(GL31.GL_UNIFORM_BUFFER, UBO_BINDING, ubo, (long) slot * slotStride, BLOCK_BYTES);
    }

    private static final int[] UPLOADED_SLOTS = {SLOT_NORMAL, SLOT_SCOPE, SLOT_HAND};

    /**
     * Writes one block per uploaded slot. The header vec4s are: flag, zoom, scope flag,
     * shader-path flag; centre, r², height; mask offset, mask flag, width; bandOut, bandIn,
     * bounding radius, hand inset+1 or 0.
     */
    private static void upload(float zoom, float cx, float cy, float r, float outer,
                               int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer data = stack.mallocFloat(BLOCK_BYTES / 4);
            for (int slot : UPLOADED_SLOTS) {
                data.clear();
                data.put(1.0f).put(zoom).put(slot == SLOT_SCOPE ? 1.0f : 0.0f).put(shaderPath ? 1.0f : 0.0f);
                data.put(cx).put(cy).put(r * r).put(height);
                data.put(maskDx).put(maskDy).put(maskOn ? 1.0f : 0.0f).put(width);
                data.put(bandOut).put(bandIn).put(maskOn ? outer : r).put(slot == SLOT_HAND ? 1.0f + handInset : 0.0f);

                float bound = maskOn ? outer : r;
                // Eight planes at 45 degree steps. Each evaluates, in NDC, to the bounding radius
                // minus the pixel distance from the centre along its direction, so it is
                // non-negative inside an octagon around the circle; at k=0 a point at cx+bound
                // gives 0.
                for (int k = 0; k < 8; k++) {
                    double angle = k * Math.PI / 4.0;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    float planeA = -cos * width * 0.5f;
                    float planeB = -sin * height * 0.5f;
                    float planeC = bound - cos * (width * 0.5f - cx) - sin * (height * 0.5f - cy);
                    data.put(planeA).put(planeB).put(planeC).put(0.0f);
                }
                data.flip();
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, (long) slot * slotStride, data);
            }
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
    }

    /**
     * Depth just in front of the NDC origin, which later world draws compare against under LEQUAL.
     */
    private static final float PREFILL_DEPTH_NDC = -0.001f;
    private static final int PREFILL_SEGMENTS = 64;

    /**
     * Writes depth only, with the test forced to pass. It uses the captured mask shape when
     * available, else a disc, then restores LEQUAL and colour writes.
     */
    private static void drawPrefill(int width, int height) {
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);

        if (maskOn) {
            LensMask.drawDepthStamp(maskDx, maskDy, PREFILL_DEPTH_NDC);
        } else {
            LensMask.withScreenMatrices(() -> drawPrefillDisc(width, height));
        }

        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Triangle fan from the centre through 65 rim points; i runs 0 to 64 inclusive so the last
     * point closes the ring.
     */
    private static void drawPrefillDisc(int width, int height) {
        RenderSystem.setShader(GameRenderer::m_172808_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85814_);
        builder.m_5483_(prefillX / width * 2.0f - 1.0f, prefillY / height * 2.0f - 1.0f, PREFILL_DEPTH_NDC).m_5752_();
        for (int i = 0; i <= PREFILL_SEGMENTS; i++) {
            float angle = i * (float) (Math.PI * 2) / PREFILL_SEGMENTS;
            float px = prefillX + Mth.m_14089_(angle) * prefillR;
            float py = prefillY + Mth.m_14031_(angle) * prefillR;
            builder.m_5483_(px / width * 2.0f - 1.0f, py / height * 2.0f - 1.0f, PREFILL_DEPTH_NDC).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Turns the pass off for the session. Exceptions while resetting clip and slot state are
     * swallowed so fail itself never throws.
     */
    private static void fail(String what, RuntimeException e) {
        failed = true;
        frameActive = false;
        worldActive = false;
        LOGGER.error("[TaCZ-PiP] The inline scope failed while {} and is disabled for this session; INLINE now behaves as REAL.",
                what, e);
        try {
            setClip(false);
            bindSlot(SLOT_INACTIVE);
        } catch (RuntimeException ignored) {
        }
    }
}
