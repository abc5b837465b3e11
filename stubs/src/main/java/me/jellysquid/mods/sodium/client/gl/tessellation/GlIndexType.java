// Stand-in for Embeddium (host, not part of the mod): index element types.
package me.jellysquid.mods.sodium.client.gl.tessellation;

import org.lwjgl.opengl.GL11;

public enum GlIndexType {
    UNSIGNED_BYTE(GL11.GL_UNSIGNED_BYTE),
    UNSIGNED_SHORT(GL11.GL_UNSIGNED_SHORT),
    UNSIGNED_INT(GL11.GL_UNSIGNED_INT);

    private final int id;

    GlIndexType(int id) {
        this.id = id;
    }

    public int getFormatId() {
        return id;
    }
}
