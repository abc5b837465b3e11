// Stand-in for Minecraft (host, not part of the mod): the server side of the player's connection; the integrated stand-in delivers to the client player directly.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** Teleports the server player and moves the client player there. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_6034_(x, y, z);
        f_9743_.m_146922_(yRot);
        f_9743_.m_146926_(xRot);
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (client != null) {
            client.m_6034_(x, y, z);
            client.m_146922_(yRot);
            client.m_146926_(xRot);
            client.m_8119_();
        }
    }

    public void m_9829_(Packet<?> packet) {
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (client == null) return;
        if (packet instanceof ClientboundSetCarriedItemPacket carried) {
            client.m_150109_().f_35977_ = carried.m_133216_();
        } else {
            throw new UnsupportedOperationException("Stand-in client cannot handle " + packet.getClass().getName());
        }
    }
}
