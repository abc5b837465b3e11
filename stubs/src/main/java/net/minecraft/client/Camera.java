// Stand-in for Minecraft (host, not part of the mod): the view: at the entity's eye, rotated as the entity looks.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot;
    private float yRot;

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.yRot = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        this.xRot = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        this.position = new Vec3(entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_());
    }

    public Entity m_90592_() {
        return entity;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90590_() {
        return yRot;
    }

    public float m_90589_() {
        return xRot;
    }
}
