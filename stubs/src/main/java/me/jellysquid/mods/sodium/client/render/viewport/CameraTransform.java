// Stand-in for Embeddium (host, not part of the mod): the camera position of a terrain pass.
package me.jellysquid.mods.sodium.client.render.viewport;

public final class CameraTransform {
    public final double x;
    public final double y;
    public final double z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
