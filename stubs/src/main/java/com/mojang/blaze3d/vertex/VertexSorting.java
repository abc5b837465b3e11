// Stand-in for Minecraft's Blaze3D (host, not part of the mod): translucent sort key (kept with the projection).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = (x, y, z) -> -(x * x + y * y + z * z);
    VertexSorting f_276633_ = (x, y, z) -> -z;

    /** Sort key of a quad centre in view space; smaller draws first. */
    float key(float x, float y, float z);
}
