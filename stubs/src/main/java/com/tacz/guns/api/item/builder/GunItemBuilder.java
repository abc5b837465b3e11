// Stand-in for TaCZ (host, not part of the mod): builds a gun stack with attachments and ammo.
package com.tacz.guns.api.item.builder;

import java.util.EnumMap;
import java.util.Map;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.item.ModernKineticGunItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation gunId = new ResourceLocation("tacz", "m4a1");
    private final Map<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);
    private int ammoCount;
    private boolean ammoInBarrel;

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        gunId = id;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        attachments.put(type, attachmentId);
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        ammoCount = count;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean inBarrel) {
        ammoInBarrel = inBarrel;
        return this;
    }

    public ItemStack build() {
        return forceBuild();
    }

    /** Every gun id is known to the stand-in, so build and forceBuild agree. */
    public ItemStack forceBuild() {
        ItemStack gun = new ItemStack(ModernKineticGunItem.INSTANCE);
        gun.m_41784_().m_128359_(ModernKineticGunItem.GUN_ID_TAG, gunId.toString());
        gun.m_41784_().m_128405_(ModernKineticGunItem.AMMO_TAG, ammoCount);
        gun.m_41784_().m_128405_(ModernKineticGunItem.BARREL_TAG, ammoInBarrel ? 1 : 0);
        attachments.forEach((type, id) -> gun.m_41784_().m_128359_(ModernKineticGunItem.attachmentTag(type), id.toString()));
        return gun;
    }
}
