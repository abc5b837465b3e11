// Stand-in for Minecraft (host, not part of the mod): a player: inventory, abilities, eye height 1.62.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends LivingEntity {
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    public final InventoryMenu f_36095_;

    protected Player(Inventory inventory) {
        this.inventory = inventory;
        this.f_36095_ = new InventoryMenu(inventory);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.m_36056_();
    }

    @Override
    public float m_20192_() {
        // Fixed here; Minecraft's player eye height drops for poses such as crouching or swimming.
        return 1.62F;
    }
}
