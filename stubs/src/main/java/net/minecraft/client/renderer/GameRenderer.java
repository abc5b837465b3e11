// Stand-in for Minecraft (host, not part of the mod): one frame (world, hand, HUD) and the built-in shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import stubhost.ShaderPacks;

/**
 * Draws a frame as the world, the hand and a white two-bar crosshair, where Minecraft draws its
 * whole HUD; the three built-in shaders sit in statics shared with the level renderer.
 */
public class GameRenderer {
    private static ShaderInstance positionShader;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance m_172808_() {
        return positionShader;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    public static ShaderInstance m_172817_() {
        return positionTexShader;
    }

    /** (Re)loads the built-in shaders; the old ones are closed once all new ones compiled. */
    public void reloadShaders(ResourceProvider provider) throws IOException {
        // Loads only three core shaders, where Minecraft loads its whole set.
        ShaderInstance position = new ShaderInstance(provider, new ResourceLocation("position"), DefaultVertexFormat.f_85814_);
        ShaderInstance positionColor = new ShaderInstance(provider, new ResourceLocation("position_color"), DefaultVertexFormat.f_85815_);
        ShaderInstance positionTex = new ShaderInstance(provider, new ResourceLocation("position_tex"), DefaultVertexFormat.f_85817_);
        if (positionShader != null) {
            positionShader.close();
            positionColorShader.close();
            positionTexShader.close();
        }
        positionShader = position;
        positionColorShader = positionColor;
        positionTexShader = positionTex;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        minecraft.m_91385_().m_83947_(true);
        if (renderLevel && minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            m_109089_(partialTick, nanoTime, new PoseStack());
            minecraft.m_91385_().m_83947_(true);
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(partialTick))) {
                renderCrosshair();
            }
        }
    }

    public void m_109089_(float partialTick, long nanoTime, PoseStack poseStack) {
        mainCamera.setup(minecraft.f_91074_, partialTick);
        Matrix4f projection = m_253088_(m_109141_(mainCamera, partialTick, true));
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        poseStack.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(mainCamera.m_90589_())));
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(mainCamera.m_90590_() + 180.0F)));
        minecraft.f_91060_.m_109599_(poseStack, partialTick, nanoTime, false, mainCamera, this, lightTexture, projection);
        boolean pack = ShaderPacks.active();
        // With a pack the world depth stays for the pack's passes; Oculus puts the hand in front of it.
        if (!pack) RenderSystem.clear(256, Minecraft.f_91002_);
        if (pack) ShaderPacks.beginHand();
        m_109120_(poseStack, mainCamera, partialTick);
        if (pack) ShaderPacks.finalizeLevelRendering();
    }

    /** The field of view in degrees; Forge's ComputeFov listeners decide the final value. */
    public double m_109141_(Camera camera, float partialTick, boolean useFovSetting) {
        // The option or 70 goes straight to the event; Minecraft first scales it by the player's
        // FOV modifier, in fluids and on death.
        double fov = useFovSetting ? minecraft.f_91066_.m_231837_().m_231551_() : 70.0;
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(this, camera, partialTick, fov, useFovSetting);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    /**
     * The planes are fixed at 0.05 and 512 blocks, where Minecraft sets the far plane from the
     * render distance.
     */
    public Matrix4f m_253088_(double fov) {
        float aspect = (float) minecraft.m_91385_().f_83915_ / Math.max(1, minecraft.m_91385_().f_83916_);
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 512.0F);
    }

    /** The hand: its own projection at the unconfigured FOV, pose from the eye; Forge's event draws it. */
    public void m_109120_(PoseStack poseStack, Camera camera, float partialTick) {
        RenderSystem.setProjectionMatrix(m_253088_(m_109141_(camera, partialTick, false)), VertexSorting.f_276450_);
        poseStack.m_85836_();
        poseStack.m_166856_();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        MinecraftForge.EVENT_BUS.post(new RenderHandEvent(poseStack, partialTick));
        modelView.m_85849_();
        RenderSystem.applyModelViewMatrix();
        poseStack.m_85849_();
    }

    private void renderCrosshair() {
        int width = minecraft.m_91385_().f_83915_;
        int height = minecraft.m_91385_().f_83916_;
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -1, 1), VertexSorting.f_276633_);
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float cx = width / 2.0F;
        float cy = height / 2.0F;
        quad(bb, cx - 5, cy - 0.5F, cx + 5, cy + 0.5F);
        quad(bb, cx - 0.5F, cy - 5, cx + 0.5F, cy + 5);
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableDepthTest();
        modelView.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    private static void quad(BufferBuilder bb, float x0, float y0, float x1, float y1) {
        bb.m_5483_(x0, y1, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_5483_(x1, y1, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_5483_(x1, y0, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_5483_(x0, y0, 0).m_6122_(255, 255, 255, 255).m_5752_();
    }
}
