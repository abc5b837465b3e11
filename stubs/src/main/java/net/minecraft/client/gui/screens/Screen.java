// Stand-in for Minecraft (host, not part of the mod): a GUI screen.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    private final String title;

    protected Screen(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
