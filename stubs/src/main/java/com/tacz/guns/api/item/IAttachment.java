// Stand-in for TaCZ (host, not part of the mod): attachment item interface.
package com.tacz.guns.api.item;

import javax.annotation.Nullable;

import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    ResourceLocation EMPTY_ID = new ResourceLocation("tacz", "empty");

    @Nullable
    static IAttachment getIAttachmentOrNull(@Nullable ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IAttachment a ? a : null;
    }

    ResourceLocation getAttachmentId(ItemStack attachment);

    AttachmentType getType(ItemStack attachment);

    int getZoomNumber(ItemStack attachment);

    void setZoomNumber(ItemStack attachment, int zoomNumber);
}
