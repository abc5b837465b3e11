// Stand-in for TaCZ (host, not part of the mod): a box gun in 1/16 block units, -Z forward, and its optic.
package com.tacz.guns.client.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.util.RenderHelper;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public class BedrockGunModel {
    private static final Map<ResourceLocation, BedrockGunModel> MODELS = new ConcurrentHashMap<>();
    /** Top of the rail, where optics mount (1/16 block). */
    static final float RAIL_TOP = 0.5f;
    private static final Vector3f IRON_SIGHT = new Vector3f(0f, 1.6f, 2.75f);

    private final List<BedrockPart> bodyPath;
    private final List<BedrockPart> ironSightPath;
    /** Distance from the eye to the eyepiece when aimed (blocks); differs a little per gun. */
    private final float eyeRelief;

    private BedrockGunModel(ResourceLocation id) {
        BedrockPart body = new BedrockPart(0, 0, 0, 0x3A3C40FF)
                .box(-1f, -3f, -12f, 1f, 0f, 4f)          // receiver
                .box(-0.4f, -1.6f, -21f, 0.4f, -0.8f, -12f) // barrel
                .box(-0.9f, -2.6f, -16f, 0.9f, -0.2f, -12f) // handguard
                .box(-0.7f, -7f, -7f, 0.7f, -3f, -4f)     // magazine
                .box(-0.6f, -6f, 1f, 0.6f, -3f, 3f)       // grip
                .box(-0.6f, 0f, -10f, 0.6f, RAIL_TOP, 3f); // rail
        // Iron sights, folded away when an optic is mounted: rear posts and the front post.
        BedrockPart ironSights = new BedrockPart(0, 0, 0, 0x2E3034FF)
                .box(-0.5f, RAIL_TOP, 2.5f, -0.2f, 1.9f, 3f)
                .box(0.2f, RAIL_TOP, 2.5f, 0.5f, 1.9f, 3f)
                .box(-0.1f, -0.8f, -20.5f, 0.1f, 1.6f, -20f);
        this.bodyPath = List.of(body);
        this.ironSightPath = List.of(ironSights);
        this.eyeRelief = 0.28f + Math.floorMod(id.hashCode(), 5) * 0.015f;
    }

    public static BedrockGunModel of(ResourceLocation gunId) {
        return MODELS.computeIfAbsent(gunId, BedrockGunModel::new);
    }

    static BedrockAttachmentModel opticModel(ItemStack gun) {
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) {
            return null;
        }
        return TimelessAPI.getClientAttachmentIndex(iGun.getAttachmentId(gun, AttachmentType.SCOPE))
                .map(ClientAttachmentIndex::getAttachmentModel).orElse(null);
    }

    /** Where the model origin goes when fully aimed (view space, blocks): the eyepiece centred before the eye. */
    public Vector3f aimedOrigin(ItemStack gun) {
        BedrockAttachmentModel optic = opticModel(gun);
        Vector3f eye = optic != null ? optic.ocularCentre() : IRON_SIGHT;
        float relief = eyeRelief + (optic == null ? 0.1f : optic.isScope() ? 0f : 0.06f);
        return new Vector3f(-eye.x / 16f, -eye.y / 16f, -eye.z / 16f - relief);
    }

    public void render(PoseStack poseStack, ItemStack gun, float aimingProgress) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        BedrockAttachmentModel optic = opticModel(gun);
        if (optic == null) {
            drawPath(poseStack, bodyPath);
            drawPath(poseStack, ironSightPath);
        } else if (!optic.isScope()) {
            optic.render(poseStack, aimingProgress);
            drawPath(poseStack, bodyPath);
        } else {
            // The scope first; the gun then stays out of its lens (stencil 2), as the tube would hide it.
            optic.render(poseStack, aimingProgress);
            RenderHelper.enableItemEntityStencilTest();
            RenderSystem.stencilFunc(GL11.GL_NOTEQUAL, 2, 0xFF);
            RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            drawPath(poseStack, bodyPath);
            RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
            RenderHelper.disableItemEntityStencilTest();
        }
        RenderSystem.enableCull();
    }

    /** Draws the last part of a node path (every part's transform applied) with the position_color shader. */
    static void drawPath(PoseStack poseStack, List<BedrockPart> path) {
        poseStack.m_85836_();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(poseStack);
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        path.get(path.size() - 1).compile(poseStack, buffer);
        BufferUploader.m_231202_(buffer.m_231175_());
        poseStack.m_85849_();
    }
}
