// Stand-in for TaCZ (host, not part of the mod): draws the held gun in first person instead of the vanilla hand.
package com.tacz.guns.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gameplay.LocalPlayerGunOperator;
import com.tacz.guns.client.model.BedrockGunModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tacz", value = Dist.CLIENT)
public class FirstPersonRenderGunEvent {
    /** Where the model origin sits at the hip, in view space (blocks): lower right. */
    private static final Vector3f HIP = new Vector3f(0.26f, -0.28f, -0.62f);

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        ItemStack stack = player.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return;
        }
        event.setCanceled(true);
        float partialTick = event.getPartialTick();
        float aimingProgress = LocalPlayerGunOperator.INSTANCE.getClientAimingProgress(partialTick);
        BedrockGunModel model = BedrockGunModel.of(gun.getGunId(stack));
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Recoil: the gun kicks back and its muzzle climbs.
        float kick = LocalPlayerGunOperator.INSTANCE.takeRecoilFrame();
        poseStack.m_252880_(0f, 0.01f * kick, 0.05f * kick);
        poseStack.m_85850_().m_252922_().rotateX((float) Math.toRadians(3.0 * kick));
        applyFirstPersonPositioningTransform(poseStack, model, stack, aimingProgress, 0f);
        model.render(poseStack, stack, aimingProgress);
        poseStack.m_85849_();
    }

    /** Moves from the hip pose to the aimed one, where the optic's eyepiece is centred in front of the eye. */
    private static void applyFirstPersonPositioningTransform(PoseStack poseStack, BedrockGunModel model, ItemStack stack,
                                                             float aimingProgress, float refitProgress) {
        Vector3f pos = new Vector3f(HIP).lerp(model.aimedOrigin(stack), aimingProgress);
        poseStack.m_252880_(pos.x, pos.y, pos.z);
    }
}
