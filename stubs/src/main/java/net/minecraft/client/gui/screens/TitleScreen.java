// Stand-in for Minecraft (host, not part of the mod): the title screen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super("Minecraft");
    }
}
