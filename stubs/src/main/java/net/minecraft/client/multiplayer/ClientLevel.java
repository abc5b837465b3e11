// Stand-in for Minecraft (host, not part of the mod): the client's copy of the level: its game time, counted per tick.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private long gameTime;

    public long m_46467_() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}
