// Stand-in for TaCZ (host, not part of the mod): the local player's aiming and shooting.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.client.gameplay.LocalPlayerGunOperator;
import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return LocalPlayerGunOperator.INSTANCE;
    }

    void aim(boolean isAim);

    boolean isAim();

    /** 0 at the hip, 1 fully aimed; eases over 5 ticks. */
    float getClientAimingProgress(float partialTicks);

    ShootResult shoot();
}
