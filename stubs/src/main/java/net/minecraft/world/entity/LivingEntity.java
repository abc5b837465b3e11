// Stand-in for Minecraft (host, not part of the mod): an entity with hands.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    public abstract ItemStack m_21205_();
}
