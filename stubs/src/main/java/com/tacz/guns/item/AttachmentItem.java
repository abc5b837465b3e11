// Stand-in for TaCZ (host, not part of the mod): the attachment item; id and zoom number in its tag.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item implements IAttachment {
    public static final AttachmentItem INSTANCE = new AttachmentItem();
    static final String ID_TAG = "AttachmentId";
    static final String ZOOM_TAG = "ZoomNumber";

    public static ItemStack create(ResourceLocation id, int zoomNumber) {
        ItemStack stack = new ItemStack(INSTANCE);
        stack.m_41784_().m_128359_(ID_TAG, id.toString());
        stack.m_41784_().m_128405_(ZOOM_TAG, zoomNumber);
        return stack;
    }

    private AttachmentItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public ResourceLocation getAttachmentId(ItemStack attachment) {
        CompoundTag tag = attachment.m_41783_();
        return tag != null && tag.m_128441_(ID_TAG) ? new ResourceLocation(tag.m_128461_(ID_TAG)) : EMPTY_ID;
    }

    @Override
    public AttachmentType getType(ItemStack attachment) {
        // The type is guessed from whether the id path contains "scope" or "sight" here, whereas
        // TaCZ reads it from the attachment's loaded index data.
        String path = getAttachmentId(attachment).m_135815_();
        return path.contains("scope") || path.contains("sight") ? AttachmentType.SCOPE : AttachmentType.NONE;
    }

    @Override
    public int getZoomNumber(ItemStack attachment) {
        CompoundTag tag = attachment.m_41783_();
        return tag == null ? 0 : tag.m_128451_(ZOOM_TAG);
    }

    @Override
    public void setZoomNumber(ItemStack attachment, int zoomNumber) {
        attachment.m_41784_().m_128405_(ZOOM_TAG, zoomNumber);
    }
}
