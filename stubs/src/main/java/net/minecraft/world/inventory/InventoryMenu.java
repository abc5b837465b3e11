// Stand-in for Minecraft (host, not part of the mod): the player's inventory container.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory inventory() {
        return inventory;
    }

    // Sends slot changes to the client; the integrated stand-in shares one Inventory, so there is nothing to send.
    public void m_38946_() {
    }
}
