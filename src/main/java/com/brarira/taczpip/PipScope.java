package com.brarira.taczpip;

import com.brarira.taczpip.config.TaczPipConfig;
import com.brarira.taczpip.inline.InlineScopePass;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The scope mode in force this frame. */
@OnlyIn(Dist.CLIENT)
public final class PipScope {

    private PipScope() {
    }

    public static PipScopeMode mode() {
        // The server's switch wins, and nothing is read from a client file that has not loaded.
        if (!TaczPipConfig.serverAllowsPip() || !TaczPipConfig.CLIENT_SPEC.isLoaded()) {
            return PipScopeMode.OFF;
        }
        PipScopeMode mode = TaczPipConfig.CLIENT.mode.get();
        // Once the inline pass has failed (it logs that INLINE now behaves as REAL), REAL takes over.
        if (mode == PipScopeMode.INLINE && !InlineScopePass.isSupported()) {
            return PipScopeMode.REAL;
        }
        return mode;
    }
}
