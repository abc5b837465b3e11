// Stand-in for TaCZ (host, not part of the mod): the gun item; gun id, attachments and ammo in its tag.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public static final ModernKineticGunItem INSTANCE = new ModernKineticGunItem();
    public static final String GUN_ID_TAG = "GunId";
    public static final String AMMO_TAG = "GunCurrentAmmoCount";
    public static final String BARREL_TAG = "HasBulletInBarrel";

    public static String attachmentTag(AttachmentType type) {
        return "Attachment" + type.name();
    }

    public static String zoomTag(AttachmentType type) {
        return "ZoomNumber" + type.name();
    }

    private ModernKineticGunItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag != null && tag.m_128441_(GUN_ID_TAG) ? new ResourceLocation(tag.m_128461_(GUN_ID_TAG)) : new ResourceLocation("tacz", "empty");
    }

    @Override
    public float getAimingZoom(ItemStack gun) {
        int zoomNumber = gun.m_41783_() == null ? 0 : gun.m_41783_().m_128451_(zoomTag(AttachmentType.SCOPE));
        return TimelessAPI.getClientAttachmentIndex(getAttachmentId(gun, AttachmentType.SCOPE))
                .map(index -> index.getZoom()[Math.floorMod(zoomNumber, index.getZoom().length)])
                .orElse(1f);
    }

    @Override
    public ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        CompoundTag tag = gun.m_41783_();
        String key = attachmentTag(type);
        return tag != null && tag.m_128441_(key) ? new ResourceLocation(tag.m_128461_(key)) : IAttachment.EMPTY_ID;
    }

    @Override
    public ItemStack getAttachment(ItemStack gun, AttachmentType type) {
        ResourceLocation id = getAttachmentId(gun, type);
        if (id.equals(IAttachment.EMPTY_ID)) {
            return ItemStack.f_41583_;
        }
        return AttachmentItem.create(id, gun.m_41784_().m_128451_(zoomTag(type)));
    }

    @Override
    public void installAttachment(ItemStack gun, ItemStack attachment) {
        IAttachment a = IAttachment.getIAttachmentOrNull(attachment);
        if (a == null) {
            return;
        }
        AttachmentType type = a.getType(attachment);
        // Only the attachment id and its zoom number go into the gun's tag in this stub, whereas
        // TaCZ saves the whole attachment stack there.
        gun.m_41784_().m_128359_(attachmentTag(type), a.getAttachmentId(attachment).toString());
        gun.m_41784_().m_128405_(zoomTag(type), a.getZoomNumber(attachment));
    }
}
