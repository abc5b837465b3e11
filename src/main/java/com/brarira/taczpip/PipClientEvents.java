package com.brarira.taczpip;

import com.brarira.taczpip.glass.ScopeGlass;
import com.brarira.taczpip.inline.InlineScopePass;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Leaving the world frees every GL object the mod made for it. Not in the mixin package, which only mixins may use. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "taczpip", value = Dist.CLIENT)
public final class PipClientEvents {
    private static final Logger LOGGER = LogManager.getLogger();

    private PipClientEvents() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ScopeGlass.release();
        InlineScopePass.cleanup();
        PipLensClearance.release();
        // The lens images go first: closing their history snapshots hands backups to the pool.
        PipScopeRenderer.release();
        ShaderHistorySnapshot.releasePool();
        LOGGER.info("[TaCZ-PiP] Left the world; scope images, masks and snapshots released");
    }
}
