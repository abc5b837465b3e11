// Stand-in for TaCZ (host, not part of the mod): the aim key; while held the local player aims.
package com.tacz.guns.client.input;

import com.tacz.guns.client.gameplay.LocalPlayerGunOperator;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tacz", value = Dist.CLIENT)
public class AimKey {
    public static final KeyMapping AIM_KEY = new KeyMapping("key.tacz.aim.desc", 1, "key.category.tacz");

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            LocalPlayerGunOperator.INSTANCE.aim(AIM_KEY.m_90857_());
            LocalPlayerGunOperator.INSTANCE.tick();
        }
    }
}
