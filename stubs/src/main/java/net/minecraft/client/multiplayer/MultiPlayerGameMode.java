// Stand-in for Minecraft (host, not part of the mod): the client's view of the player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType mode;

    public MultiPlayerGameMode(GameType mode) {
        this.mode = mode;
    }

    public GameType m_105295_() {
        return mode;
    }

    public void setLocalMode(GameType mode) {
        this.mode = mode;
    }
}
