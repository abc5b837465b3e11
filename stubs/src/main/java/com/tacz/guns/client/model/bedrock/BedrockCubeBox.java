// Stand-in for TaCZ (host, not part of the mod): an axis-aligned box of a model part, in 1/16 block.
package com.tacz.guns.client.model.bedrock;

public class BedrockCubeBox {
    public final float minX;
    public final float minY;
    public final float minZ;
    public final float maxX;
    public final float maxY;
    public final float maxZ;

    public BedrockCubeBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }
}
