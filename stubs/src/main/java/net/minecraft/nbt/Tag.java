// Stand-in for Minecraft (host, not part of the mod): an NBT value.
package net.minecraft.nbt;

public interface Tag {
    Tag m_6426_();
}
