// Stand-in for TaCZ (host, not part of the mod): stock whole-screen zoom while aiming a scope.
package com.tacz.guns.client.event;

import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.util.math.MathUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tacz", value = Dist.CLIENT)
public class CameraSetupEvent {
    @SubscribeEvent
    public static void applyScopeMagnification(ViewportEvent.ComputeFov event) {
        // Only the world's FOV; the hand keeps its own.
        if (!event.usedConfiguredFov()) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        ItemStack stack = player.m_21205_();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return;
        }
        float progress = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress((float) event.getPartialTick());
        float zoom = gun.getAimingZoom(stack);
        event.setFOV(MathUtil.magnificationToFov(1 + (zoom - 1) * progress, event.getFOV()));
    }
}
