// Stand-in for Minecraft (host, not part of the mod): position, rotation and motion of an entity (plain state, no simulation).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private double x, y, z;
    private double motionX, motionY, motionZ;
    private float yRot, xRot;
    public float f_19859_;
    public float f_19860_;

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public void m_20334_(double x, double y, double z) {
        motionX = x;
        motionY = y;
        motionZ = z;
    }

    public float m_20192_() {
        return 0.0F;
    }

    /** Eye position at a partial tick; nothing moves between ticks here (teleports only), so no interpolation. */
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(x, y + m_20192_(), z);
    }

    /** Start of a tick: the rotation so far becomes the one frames interpolate from. */
    public void m_8119_() {
        f_19859_ = yRot;
        f_19860_ = xRot;
    }
}
