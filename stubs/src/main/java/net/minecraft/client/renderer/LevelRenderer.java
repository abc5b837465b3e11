// Stand-in for Minecraft (host, not part of the mod): the world pass: clear, sky, terrain (Embeddium), one red box entity.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

import stubhost.ShaderPacks;

/**
 * Draws the world pass as a sky-blue clear, a fan sky, terrain through Sodium's renderer and one
 * fixed red box, where Minecraft draws the level's real entities, sky and weather.
 */
public class LevelRenderer {
    /** The one entity: feet centre and size in blocks. */
    private static final double BOX_X = 3, BOX_Y = 64, BOX_Z = 12, BOX_W = 1, BOX_H = 2;

    private final Minecraft minecraft;
    /** World renders so far; the client logs it at exit beside the frame count (nested renders show up there). */
    public int renders;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_109599_(PoseStack poseStack, float partialTick, long nanoTime, boolean renderBlockOutline, Camera camera,
                          GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        renders++;
        if (ShaderPacks.active()) ShaderPacks.beginLevelRendering(camera);
        // The clear colour is fixed; Minecraft takes it from the fog colour for biome, time and
        // weather.
        RenderSystem.clearColor(0.62F, 0.76F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.clear(16640, Minecraft.f_91002_);
        m_202423_(poseStack, projection, partialTick, camera, false, () -> { });
        Vec3 cam = camera.m_90583_();
        Matrix4f modelView = new Matrix4f(poseStack.m_85850_().m_252922_());
        SodiumWorldRenderer.instance().renderTerrain(projection, modelView, cam.f_82479_, cam.f_82480_, cam.f_82481_);
        renderEntities(projection, modelView, cam);
    }

    /** A dome-like fan overhead, darker at the zenith; no depth. */
    public void m_202423_(PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera, boolean foggy, Runnable fogSetup) {
        fogSetup.run();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        withModelView(poseStack.m_85850_().m_252922_(), () -> {
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
            bb.m_5483_(0, 16, 0).m_6122_(90, 130, 230, 255).m_5752_();
            for (int i = 0; i <= 16; i++) {
                double a = i * Math.PI * 2 / 16;
                bb.m_5483_(Math.cos(a) * 512, -16, Math.sin(a) * 512).m_6122_(158, 194, 255, 255).m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        });
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    private void renderEntities(Matrix4f projection, Matrix4f modelView, Vec3 cam) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        box(bb, (float) (BOX_X - BOX_W / 2 - cam.f_82479_), (float) (BOX_Y - cam.f_82480_), (float) (BOX_Z - BOX_W / 2 - cam.f_82481_),
                (float) BOX_W, (float) BOX_H);
        BufferBuilder.RenderedBuffer buffer = bb.m_231175_();
        if (ShaderPacks.active() && ShaderPacks.useEntityProgram(projection, modelView)) {
            BufferUploader.m_231209_(buffer);
            GlStateManager._glUseProgram(0);
        } else {
            withModelView(modelView, () -> {
                RenderSystem.setShader(GameRenderer::m_172811_);
                BufferUploader.m_231202_(buffer);
            });
        }
    }

    /** Six faces, counter-clockwise seen from outside, shaded per side. */
    private static void box(BufferBuilder bb, float x, float y, float z, float w, float h) {
        float x1 = x + w, y1 = y + h, z1 = z + w;
        face(bb, 255, x, y1, z, x, y1, z1, x1, y1, z1, x1, y1, z);
        face(bb, 110, x, y, z, x1, y, z, x1, y, z1, x, y, z1);
        face(bb, 200, x, y, z, x, y1, z, x1, y1, z, x1, y, z);
        face(bb, 200, x, y, z1, x1, y, z1, x1, y1, z1, x, y1, z1);
        face(bb, 160, x, y, z, x, y, z1, x, y1, z1, x, y1, z);
        face(bb, 160, x1, y, z, x1, y1, z, x1, y1, z1, x1, y, z1);
    }

    private static void face(BufferBuilder bb, int red, float... p) {
        for (int i = 0; i < 12; i += 3) bb.m_5483_(p[i], p[i + 1], p[i + 2]).m_6122_(red, 20, 20, 255).m_5752_();
    }

    private static void withModelView(Matrix4f modelView, Runnable draw) {
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        stack.m_166856_();
        stack.m_252931_(modelView);
        RenderSystem.applyModelViewMatrix();
        draw.run();
        stack.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    // Extra world targets (entity, translucent, item entity, particles, weather): the stand-in draws all into the main target.
    @Nullable
    public RenderTarget m_109828_() {
        return null;
    }

    @Nullable
    public RenderTarget m_109829_() {
        return null;
    }

    @Nullable
    public RenderTarget m_109830_() {
        return null;
    }

    @Nullable
    public RenderTarget m_109831_() {
        return null;
    }

    @Nullable
    public RenderTarget m_109832_() {
        return null;
    }
}
