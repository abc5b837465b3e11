package com.brarira.taczpip.inline;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/**
 * Finds out how big the scope's real opening is by reading the mask it renders.
 *
 * <p>The row and the column through the lens centre are read back, and the run of bright pixels
 * through the centre on each is taken as the opening's diameter. The estimate is kept per optic,
 * in pixels, scaled by the eye depth the sample was taken at.
 *
 * <p>Results come back through a fenced PIXEL_PACK buffer so the probe never stalls the render
 * thread waiting on the GPU, and a sample is folded into the estimate only when it is big enough to
 * be real.
 */
@OnlyIn(Dist.CLIENT)
final class ApertureProbe {

    /**
     * Failures are reported once, through disable, after which the probe stays off.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Number of reads that can be in flight at once. */
    private static final int SLOTS = 3;

    /** Per-sample blend into the running estimate. */
    private static final float SETTLE = 0.25F;

    /**
     * -1 marks a slot with no GL buffer yet; release puts it back to -1.
     */
    private static final int[] buffer = new int[] { -1, -1, -1 };
    private static final int[] capacity = new int[SLOTS];
    /**
     * 0 means the slot has no read in flight and can be reused.
     */
    private static final long[] fence = new long[SLOTS];
    private static final int[] rowLength = new int[SLOTS];
    private static final int[] columnLength = new int[SLOTS];
    private static final int[] rowCentre = new int[SLOTS];
    private static final int[] columnCentre = new int[SLOTS];
    private static final float[] depth = new float[SLOTS];
    private static final int[] optic = new int[SLOTS];
    private static int next;
    private static boolean disabled;

    /**
     * Keyed by optic, holding radius in pixels times eye depth, and valid only for sizesHeight.
     */
    private static final Map<Integer, Float> sizes = new HashMap<>();
    private static int sizesHeight;

    private ApertureProbe() {}

    static float size(int opticKey, int screenHeight) {
        // Pixels, so defined for one screen height only; a resize starts the estimate over.
        if (screenHeight != sizesHeight) {
            return 0;
        }
        Float size = sizes.get(opticKey);
        return size == null ? 0 : size;
    }

    /**
     * Posts a read of the mask's row and column through the lens centre.
     */
    static void request(int maskFramebuffer, int maskWidth, int maskHeight, float lensX, float lensY, float reach, float eyeDepth, int opticKey) {
        if (disabled) {
            return;
        }
        // Finished reads are collected first, so the slot about to be reused may already be free.
        poll();
        int slot = next;
        if (fence[slot] != 0) {
            // The slot is still in flight — back off rather than stall.
            return;
        }
        int cx = Math.round(lensX);
        int cy = Math.round(lensY);
        if (cx < 0 || cy < 0 || cx >= maskWidth || cy >= maskHeight) {
            return;
        }
        // Four pixels past the reach leaves room for a dark edge on each side. For example, reach
        // 9.2 gives extent 14, and a centre at 100 reads x 86 to 114, 29 pixels.
        int extent = (int) Math.ceil(reach) + 4;
        int x0 = Math.max(0, cx - extent);
        int x1 = Math.min(maskWidth, cx + extent + 1);
        int y0 = Math.max(0, cy - extent);
        int y1 = Math.min(maskHeight, cy + extent + 1);
        // One byte per pixel (GL_RED, unsigned byte), so this is also the byte count.
        int needed = (x1 - x0) + (y1 - y0);
        // The previous bindings are restored in finally, so the caller's GL state is left as it
        // was.
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int prevAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        try {
            if (buffer[slot] == -1) {
                buffer[slot] = GL15.glGenBuffers();
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer[slot]);
            if (capacity[slot] < needed) {
                // A 4096-byte floor keeps small growth in the window from reallocating the buffer
                // on every request.
                capacity[slot] = Math.max(needed, 4096);
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, capacity[slot], GL15.GL_STREAM_READ);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, maskFramebuffer);
            // Rows are tightly packed whatever their width, so no row can be padded to 4 bytes.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(x0, cy, x1 - x0, 1, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 0L);
            // The column lands straight after the row, at byte offset x1 - x0. poll relies on this
            // layout.
            GL11.glReadPixels(cx, y0, 1, y1 - y0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, x1 - x0);
            fence[slot] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        } catch (RuntimeException e) {
            // Any GL error turns the probe off for good, because nothing shown clears disabled.
            disable(e);
            return;
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevAlignment);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
        }
        // This is saved only once a read is posted. poll uses it to find each line's centre in the
        // buffer.
        rowLength[slot] = x1 - x0;
        columnLength[slot] = y1 - y0;
        rowCentre[slot] = cx - x0;
        columnCentre[slot] = cy - y0;
        depth[slot] = eyeDepth;
        optic[slot] = opticKey;
        if (sizesHeight != maskHeight) {
            // A resize changes what a pixel is worth; nothing learnt before it still holds.
            sizes.clear();
            sizesHeight = maskHeight;
        }
        // The slot only advances after a successful post, so a skipped request reuses the same
        // slot.
        next = (slot + 1) % SLOTS;
    }

    /**
     * Folds finished reads into the estimates, without ever waiting for one.
     */
    private static void poll() {
        int prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            for (int slot = 0; slot < SLOTS; slot++) {
                if (fence[slot] == 0) {
                    continue;
                }
                // A zero timeout only queries the fence and never blocks.
                int status = GL32.glClientWaitSync(fence[slot], 0, 0);
                if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
                    continue;
                }
                // The fence is cleared before mapping, so the slot is free again even if the map
                // fails.
                GL32.glDeleteSync(fence[slot]);
                fence[slot] = 0;
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer[slot]);
                int bytes = rowLength[slot] + columnLength[slot];
                ByteBuffer data = GL30.glMapBufferRange(GL21.GL_PIXEL_PACK_BUFFER, 0, bytes, GL30.GL_MAP_READ_BIT);
                if (data == null) {
                    continue;
                }
                float measured = 0;
                try {
                    float across = span(data, 0, rowLength[slot], rowCentre[slot]);
                    float down = span(data, rowLength[slot], columnLength[slot], columnCentre[slot]);
                    if (across > 0 && down > 0) {
                        // Mean of the two diameters, halved to a radius.
                        measured = (across + down) * 0.25F;
                    }
                } finally {
                    GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
                }
                // Anything under four pixels is treated as a bad read, not a scope.
                if (measured < 4 || !(depth[slot] > 0)) {
                    continue;
                }
                // The estimate is kept as radius times depth. For example, 20 px at depth 0.5 is
                // stored as 10.
                float size = measured * depth[slot];
                Float old = sizes.get(optic[slot]);
                // Exponential blend. An old value of 40 and a new sample of 60 give 45.
                sizes.put(optic[slot], old == null ? size : old + (size - old) * SETTLE);
            }
        } catch (RuntimeException e) {
            disable(e);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack);
        }
    }

    /**
     * The length of the run of bright texels (red of at least 128) through the centre texel, or
     * 0 when the centre is out of range or itself dark.
     */
    private static float span(ByteBuffer data, int offset, int length, int centre) {
        // Red 128 or more counts as bright.
        if (centre < 0 || centre >= length || (data.get(offset + centre) & 0xFF) < 128) {
            return 0;
        }
        int lo = centre;
        int hi = centre;
        while (lo > 0 && (data.get(offset + lo - 1) & 0xFF) >= 128) {
            lo--;
        }
        while (hi < length - 1 && (data.get(offset + hi + 1) & 0xFF) >= 128) {
            hi++;
        }
        return hi - lo + 1;
    }

    private static void disable(RuntimeException e) {
        disabled = true;
        release();
        LOGGER.error("[TaCZ-PiP] Measuring the scope's opening failed; the gun pullback falls back to the eyepiece mesh's size", e);
    }

    /**
     * Leaves sizes and disabled untouched. Only GL objects and the slot cursor are reset.
     */
    static void release() {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (fence[slot] != 0) {
                GL32.glDeleteSync(fence[slot]);
            }
            fence[slot] = 0;
            if (buffer[slot] != -1) {
                GL15.glDeleteBuffers(buffer[slot]);
            }
            buffer[slot] = -1;
            capacity[slot] = 0;
        }
        next = 0;
    }
}
