// Stand-in for Minecraft (host, not part of the mod): opens a singleplayer world.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_233133_(Screen lastScreen, String levelName) {
        minecraft.openWorld(levelName);
    }
}
