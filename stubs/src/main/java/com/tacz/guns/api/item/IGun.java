// Stand-in for TaCZ (host, not part of the mod): gun item interface; state lives in the stack's tag.
package com.tacz.guns.api.item;

import javax.annotation.Nullable;

import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    @Nullable
    static IGun getIGunOrNull(@Nullable ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack gun);

    /** The magnification aiming gives: the scope's current zoom level, 1 without a scope. */
    float getAimingZoom(ItemStack gun);

    /** The installed attachment's id, {@link IAttachment#EMPTY_ID} when the slot is empty. */
    ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type);

    ItemStack getAttachment(ItemStack gun, AttachmentType type);

    void installAttachment(ItemStack gun, ItemStack attachment);
}
