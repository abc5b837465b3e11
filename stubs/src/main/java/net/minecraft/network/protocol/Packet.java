// Stand-in for Minecraft (host, not part of the mod): a packet handled by a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
