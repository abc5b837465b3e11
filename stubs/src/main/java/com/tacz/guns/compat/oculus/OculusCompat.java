// Stand-in for TaCZ (host, not part of the mod): asks the Oculus stand-in whether a pack or its shadow pass is active.
package com.tacz.guns.compat.oculus;

import stubhost.ShaderPacks;

public final class OculusCompat {
    private OculusCompat() {
    }

    public static boolean isRenderShadow() {
        return ShaderPacks.isRenderShadow();
    }

    public static boolean isUsingRenderPack() {
        return ShaderPacks.active();
    }
}
