// Stand-in for Minecraft's Blaze3D (host, not part of the mod): an RGBA image in memory, written as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] argb;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /** Sets a pixel, 0xAARRGGBB, row 0 at the top. */
    public void setArgb(int x, int y, int argb) {
        this.argb[y * width + x] = argb;
    }

    public int getArgb(int x, int y) {
        return argb[y * width + x];
    }

    public void m_85056_(File file) throws IOException {
        if (argb == null) throw new IllegalStateException("Image is not allocated.");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        if (!ImageIO.write(image, "png", file)) throw new IOException("No PNG writer for " + file);
    }

    @Override
    public void close() {
        argb = null;
    }
}
