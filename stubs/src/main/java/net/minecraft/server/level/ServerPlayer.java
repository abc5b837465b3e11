// Stand-in for Minecraft (host, not part of the mod): the server's player; in the integrated stand-in it shares the inventory with the client player.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, Inventory inventory) {
        super(inventory);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    /** Changes the game mode and tells the client; false when it was already that mode. */
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        m_150110_().f_35935_ = mode == GameType.CREATIVE;
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35937_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91072_ != null) mc.f_91072_.setLocalMode(mode);
        m_6885_();
        return true;
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** Sends the abilities to the client player. */
    public void m_6885_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_150110_().copyFrom(m_150110_());
    }
}
