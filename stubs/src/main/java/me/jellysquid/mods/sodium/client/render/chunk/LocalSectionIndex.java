// Stand-in for Embeddium (host, not part of the mod): a section's index inside its 8x4x8 render region.
package me.jellysquid.mods.sodium.client.render.chunk;

public final class LocalSectionIndex {
    private LocalSectionIndex() {
    }

    public static int pack(int x, int y, int z) {
        return (y << 6) | (z << 3) | x;
    }

    public static int unpackX(int index) {
        return index & 7;
    }

    public static int unpackY(int index) {
        return (index >> 6) & 3;
    }

    public static int unpackZ(int index) {
        return (index >> 3) & 7;
    }
}
