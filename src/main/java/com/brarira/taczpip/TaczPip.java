/*
 * Forge mod entry class whose constructor registers the mod's configuration when loaded.
 */
package com.brarira.taczpip;

import com.brarira.taczpip.config.TaczPipConfig;

import net.minecraftforge.fml.common.Mod;

/** Mod entrypoint. */
@Mod(TaczPip.MODID)
public class TaczPip {

    public static final String MODID = "taczpip";

    public TaczPip() {
        TaczPipConfig.registerConfigs();
    }
}
