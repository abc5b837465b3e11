// Stand-in for TaCZ (host, not part of the mod): outcome of a shot.
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS, NOT_GUN
}
