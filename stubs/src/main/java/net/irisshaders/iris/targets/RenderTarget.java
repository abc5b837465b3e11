// Stand-in for Oculus (host, not part of the mod): a pack colour target, main and alt textures.
package net.irisshaders.iris.targets;

import com.mojang.blaze3d.platform.GlStateManager;

public class RenderTarget {
    private final int mainTexture;
    private final int altTexture;
    private final boolean ownsMain;

    /** ownsMain false when the main texture is Minecraft's own colour texture. */
    public RenderTarget(int mainTexture, int altTexture, boolean ownsMain) {
        this.mainTexture = mainTexture;
        this.altTexture = altTexture;
        this.ownsMain = ownsMain;
    }

    public int getMainTexture() {
        return mainTexture;
    }

    public int getAltTexture() {
        return altTexture;
    }

    public void destroy() {
        if (ownsMain) {
            GlStateManager._deleteTexture(mainTexture);
        }
        GlStateManager._deleteTexture(altTexture);
    }
}
