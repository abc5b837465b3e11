package com.brarira.taczpip.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczpip.PipScopeRenderer;
import com.brarira.taczpip.glass.ScopeGlass;
import com.brarira.taczpip.inline.InlineScopePass;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins TaCZ's optic drawing: once stencil 2 marks a scope's lens, the lens is measured, masked,
 * filled (REAL/FAKE) and glassed; a sight's window gets the glass before its reticle is drawn.
 */
@Mixin(value = BedrockAttachmentModel.class, remap = false)
public abstract class PipBedrockAttachmentModelMixin {

    @Shadow
    private List<BedrockPart> ocularNodePath;

    @Shadow
    private List<BedrockPart> ocularRingPath;

    @Shadow
    private List<BedrockPart> divisionNodePath;

    @Shadow
    private float scopeViewRadiusModifier;

    @Shadow
    private Vector3f getBedrockPartCenter(PoseStack poseStack, List<BedrockPart> path) {
        throw new AssertionError();
    }

    /** Right after TaCZ's view disc: stencil 2 is now exactly the visible lens. */
    @Inject(method = "renderScope", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lcom/mojang/blaze3d/vertex/BufferUploader;m_231202_(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V"),
            remap = false)
    private void taczpip$lensDrawn(PoseStack poseStack, float aimingProgress, CallbackInfo ci) {
        // The disc as TaCZ drew it: on the eye's ray through the eyepiece, 90 units away.
        Vector3f centre = getBedrockPartCenter(poseStack, ocularNodePath);
        float cx = centre.x * 16.0f * 90.0f;
        float cy = centre.y * 16.0f * 90.0f;
        float cz = -90.0f;
        float radius = 80.0f * scopeViewRadiusModifier * aimingProgress;
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());

        // The eyepiece mesh on screen: its centre, the circle inside it, and how far the ring reaches.
        float meshX = 0.0f, meshY = 0.0f, meshRadius = 0.0f, meshOuter = 0.0f;
        float[] ocular = taczpip$screenBox(poseStack, ocularNodePath, projection, modelView);
        if (ocular != null) {
            meshX = (ocular[0] + ocular[2]) * 0.5f;
            meshY = (ocular[1] + ocular[3]) * 0.5f;
            meshRadius = Math.min(ocular[2] - ocular[0], ocular[3] - ocular[1]) * 0.5f;
            meshOuter = Math.max(ocular[2] - ocular[0], ocular[3] - ocular[1]) * 0.5f;
            float[] ring = taczpip$screenBox(poseStack, ocularRingPath, projection, modelView);
            if (ring != null) {
                meshOuter = Math.max(meshOuter, Math.max(Math.max(ring[2] - meshX, meshX - ring[0]),
                        Math.max(ring[3] - meshY, meshY - ring[1])));
            }
            InlineScopePass.noteEyepiece(ocular[4], Math.max(ocular[2] - ocular[0], ocular[3] - ocular[1]) * 0.5f);
        }

        InlineScopePass.recordLens(cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuter, projection, modelView);
        InlineScopePass.captureMask(new int[]{2}, 1);
        float[] lens = new float[4];
        if (InlineScopePass.projectLens(cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuter,
                projection, modelView, lens)) {
            PipScopeRenderer.scopeLensDrawn(lens[0], lens[1], lens[2], lens[3]);
        }
        ScopeGlass.prepareScope(2, cx, cy, cz, radius, meshX, meshY, meshRadius, meshOuter, projection, modelView);
    }

    /** A sight: the window is stencil 1; the glass is prepared before the dot is drawn into it. */
    @Inject(method = "renderSight", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lcom/tacz/guns/client/model/BedrockAttachmentModel;renderTempPart(Lcom/mojang/blaze3d/vertex/PoseStack;Ljava/util/List;)V"),
            remap = false)
    private void taczpip$beforeSightDivision(PoseStack poseStack, float aimingProgress, CallbackInfo ci) {
        InlineScopePass.noteSight(aimingProgress);
        float[] box = taczpip$screenBox(poseStack, ocularNodePath, RenderSystem.getProjectionMatrix(),
                RenderSystem.getModelViewMatrix());
        if (box != null) {
            ScopeGlass.prepareSight(1, box[0], box[1], box[2], box[3],
                    divisionNodePath != null && !divisionNodePath.isEmpty(), aimingProgress);
        }
    }

    @Inject(method = {"renderScope", "renderSight"}, at = @At(value = "INVOKE",
            target = "Lcom/tacz/guns/util/RenderHelper;disableItemEntityStencilTest()V"), remap = false)
    private void taczpip$applyGlass(CallbackInfo ci) {
        ScopeGlass.apply();
    }

    /**
     * The last part of the path, posed as TaCZ draws it, as a screen box in framebuffer pixels
     * (x0, y0, x1, y1) plus the view depth of its centre; null when it cannot be projected.
     */
    @Unique
    private static float[] taczpip$screenBox(PoseStack poseStack, List<BedrockPart> path,
                                             Matrix4f projection, Matrix4f modelView) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        poseStack.m_85836_();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(poseStack);
        }
        Matrix4f toView = new Matrix4f(modelView).mul(poseStack.m_85850_().m_252922_());
        poseStack.m_85849_();
        Matrix4f toClip = new Matrix4f(projection).mul(toView);
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, 0.0f};
        Vector4f p = new Vector4f();
        int corners = 0;
        for (BedrockCubeBox cube : path.get(path.size() - 1).cubes) {
            for (int i = 0; i < 8; i++) {
                float x = ((i & 1) == 0 ? cube.minX : cube.maxX) / 16.0f;
                float y = ((i & 2) == 0 ? cube.minY : cube.maxY) / 16.0f;
                float z = ((i & 4) == 0 ? cube.minZ : cube.maxZ) / 16.0f;
                toClip.transform(p.set(x, y, z, 1.0f));
                // A corner behind the eye has no place on screen.
                if (p.w <= 0.0f) {
                    return null;
                }
                float px = (p.x / p.w * 0.5f + 0.5f) * main.f_83915_;
                float py = (p.y / p.w * 0.5f + 0.5f) * main.f_83916_;
                box[0] = Math.min(box[0], px);
                box[1] = Math.min(box[1], py);
                box[2] = Math.max(box[2], px);
                box[3] = Math.max(box[3], py);
                box[4] -= toView.transform(p.set(x, y, z, 1.0f)).z;
                corners++;
            }
        }
        if (corners == 0) {
            return null;
        }
        box[4] /= corners;
        return box;
    }
}
