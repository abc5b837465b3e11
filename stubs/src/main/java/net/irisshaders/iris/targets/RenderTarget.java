// Stand-in for Oculus (host, not part of the mod): a pack colour target, main and alt textures.
package net.irisshaders.iris.targets;

import com.mojang.blaze3d.platform.GlStateManager;

public class RenderTarget {
    private final int mainTexture;
    private final int altTexture;

    public RenderTarget(int mainTexture, int altTexture) {
        this.mainTexture = mainTexture;
        this.altTexture = altTexture;
    }

    public int getMainTexture() {
        return mainTexture;
    }

    public int getAltTexture() {
        return altTexture;
    }

    public void destroy() {
        GlStateManager._deleteTexture(mainTexture);
        GlStateManager._deleteTexture(altTexture);
    }
}
