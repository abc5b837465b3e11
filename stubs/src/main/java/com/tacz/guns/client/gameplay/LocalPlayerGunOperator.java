// Stand-in for TaCZ (host, not part of the mod): aiming progress and recoil of the (single) local player; aiming advances per client tick.
package com.tacz.guns.client.gameplay;

import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class LocalPlayerGunOperator implements IClientPlayerGunOperator {
    public static final LocalPlayerGunOperator INSTANCE = new LocalPlayerGunOperator();
    private static final float AIM_STEP = 1f / 5f;

    private volatile boolean aiming;
    private float aimProgress;
    private float prevAimProgress;
    private float kick;

    private static boolean holdingGun() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && IGun.getIGunOrNull(player.m_21205_()) != null;
    }

    @Override
    public void aim(boolean isAim) {
        aiming = isAim;
    }

    @Override
    public boolean isAim() {
        return aiming;
    }

    @Override
    public float getClientAimingProgress(float partialTicks) {
        float t = Mth.m_14036_(prevAimProgress + (aimProgress - prevAimProgress) * partialTicks, 0f, 1f);
        // Smoothstep, so the gun settles into and out of the aimed pose.
        return t * t * (3f - 2f * t);
    }

    /**
     * The recoil kick for this frame: 1 on the first frame after a shot, fading over the next few.
     * Counted in frames, not ticks, so slow frames (screenshots) still see it.
     */
    public float takeRecoilFrame() {
        float k = kick;
        kick = k < 0.05f ? 0f : k * 0.6f;
        return k;
    }

    @Override
    public ShootResult shoot() {
        if (!holdingGun()) {
            return ShootResult.NOT_GUN;
        }
        kick = 1f;
        return ShootResult.SUCCESS;
    }

    public void tick() {
        prevAimProgress = aimProgress;
        float target = aiming && holdingGun() ? 1f : 0f;
        aimProgress = target > aimProgress ? Math.min(target, aimProgress + AIM_STEP) : Math.max(target, aimProgress - AIM_STEP);
    }
}
