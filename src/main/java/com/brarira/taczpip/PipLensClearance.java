package com.brarira.taczpip;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Measures how much of the scope aperture is clear of the gun model, and derives how far the
 * lens has to crop in.
 *
 * <p>Depth inside the aperture is read back through a PBO and mapped one frame later, so the
 * read never stalls the render thread. The samples are binned into rings around the aperture
 * centre, and the first ring held by the gun (confirmed by the ring after it) sets the clear
 * fraction.
 */
@OnlyIn(Dist.CLIENT)
public final class PipLensClearance {
    /** Depth below which a sample counts as the gun rather than the world. */
    private static final float HAND_DEPTH_MAX = 0.6f;

    /** Rows sampled across the aperture. */
    private static final int ROWS = 17;

    /** Most rings the profile is built over. */
    private static final int RINGS = 24;

    /** Fewest rings to bother with; smaller apertures are not probed. */
    private static final int MIN_RINGS = 4;

    /** Share of a ring's samples that must be gun for the ring to count as gun. */
    private static final float WALL_COVERAGE = 0.2f;

    /** Margin subtracted from the measured clear fraction. */
    private static final float CLEARANCE_MARGIN = 0.1f;

    /** Upper limit on the returned crop. */
    private static final float MAX_CROP = 3.0f;

    /** Floor on the clear fraction, so a near-total blackout cannot explode the crop. */
    private static final float MIN_CLEAR_FRACTION = 0.02f;

    /** How fast the clear fraction grows back per second once the obstruction moves away. */
    private static final float RELAX_PER_SECOND = 3.5f;

    /**
     * -1 means no buffer exists yet. pboSamples is how many floats the current buffer holds.
     */
    private static int pboId = -1;
    private static int pboSamples;
    /**
     * True while a read has been issued but not yet mapped. The pending layout is kept apart from
     * the live aperture because the aperture may change before the read is collected.
     */
    private static boolean pending;
    private static int pendingRowSamples;
    private static int pendingRows;
    /**
     * Set after any GL failure. Nothing in this class clears it, so once set, update() does
     * nothing for good.
     */
    private static boolean unavailable;

    /** Fraction of the lens radius that is clear, smoothed. */
    private static float clearFraction = 1f;
    /**
     * 0 means nothing has been collected since start or release(), so the first relax step uses
     * zero elapsed time.
     */
    private static long lastCollectNanos;

    /** Extents of the aperture in <b>framebuffer</b> pixels, for {@link #requiredCrop()}. */
    private static float apertureRadiusPx;
    /**
     * Distance from the aperture centre to the framebuffer centre.
     */
    private static float apertureOffsetPx;

    private static final Logger LOGGER = LogManager.getLogger();

    /** How many diagnostic lines are logged before reporting stops. */
    private static final int REPORTED_READINGS = 24;

    private static int reported;

    private PipLensClearance() {
    }

    /** Logs a diagnostic line, only for the first few calls. */
    private static void report(String message, Object... args) {
        if (reported >= REPORTED_READINGS) {
            return;
        }
        reported++;
        LOGGER.info("[TaCZ-PiP] PIP lens clearance " + message, args);
    }

    /**
     * How much the lens has to crop in: 1.0 when the whole aperture is clear, growing up to
     * {@code MAX_CROP} as the clear part shrinks.
     */
    public static float requiredCrop() {
        final float radius = apertureRadiusPx;
        if (radius <= 0f) {
            return 1f;
        }
        // Example: radius 100, offset 20, clearFraction 0.5 gives clean 50 and crop 80/30 ≈ 2.67.
        // With offset 0 the crop is simply 1/clearFraction.
        final float clean = clearFraction * radius;
        // Clamped so the numerator below never goes negative.
        final float offset = Math.min(apertureOffsetPx, radius);
        // Guards the division below, whose denominator would be zero or negative here.
        if (clean <= offset) {
            return MAX_CROP;
        }
        final float crop = (radius - offset) / (clean - offset);
        return Math.max(1f, Math.min(MAX_CROP, crop));
    }

    /**
     * Collect last frame's readback, refresh the smoothed clearance, and issue this frame's
     * read.
     */
    public static void update(int mainFboId, int fbWidth, int fbHeight,
                              float centerXPx, float centerYPx, float radiusPx) {
        if (unavailable) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        apertureRadiusPx = radiusPx;
        apertureOffsetPx = (float) Math.hypot(centerXPx - fbWidth * 0.5f, centerYPx - fbHeight * 0.5f);
        try {
            // Collect must run first: it clears pending, and issue() skips while a read is still
            // pending.
            collect();
            issue(mainFboId, fbWidth, fbHeight, centerXPx, centerYPx, radiusPx);
        } catch (Throwable throwable) {
            // On any GL failure stop probing for good and fall back to a clear lens.
            unavailable = true;
            pending = false;
            clearFraction = 1f;
            release();
        }
    }

    /** Resets the clearance and aperture while no lens is shown. */
    public static void idle() {
        clearFraction = 1f;
        apertureRadiusPx = 0f;
        apertureOffsetPx = 0f;
    }

    private static void issue(int mainFboId, int fbWidth, int fbHeight,
                              float centerXPx, float centerYPx, float radiusPx) {
        if (pending) {
            return;
        }
        // Example: radius 40.7 gives radiusP 40, 81 samples per row and min(17, 81) = 17 rows.
        int radiusP = (int) Math.floor(radiusPx);
        if (radiusP < MIN_RINGS) {
            report("probe skipped: aperture radius {} px is too small to divide into rings", radiusPx);
            return;
        }
        // An odd width keeps the centre pixel in the middle of each row.
        int samples = radiusP * 2 + 1;
        int rows = Math.min(ROWS, samples);
        int cx = Math.round(centerXPx);
        int cy = Math.round(centerYPx);
        // The whole square must lie inside the buffer, or the reads would fall off its edge.
        if (cx - radiusP < 0 || cx + radiusP >= fbWidth || cy - radiusP < 0 || cy + radiusP >= fbHeight) {
            report("probe skipped: aperture at ({}, {}) r={} runs off a {}x{} buffer", cx, cy, radiusP, fbWidth, fbHeight);
            return;
        }
        report("probe issued: centre=({}, {}) radius={} px, {} rows of {}", cx, cy, radiusP, rows, samples);

        // One depth read per row, packed into the PBO one after another.
        ensurePbo(samples * rows);
        // The caller's read framebuffer is put back afterwards.
        int previousReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFboId);
        // With a pack buffer bound, the last glReadPixels argument is a byte offset into that
        // buffer, and the read does not wait for the GPU.
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pboId);
        for (int row = 0; row < rows; row++) {
            int dy = rowOffset(row, radiusP, rows);
            // The offset is 4 bytes per float sample, so each row follows the previous one.
            GL11.glReadPixels(cx - radiusP, cy + dy, samples, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT,
                    (long) row * samples * 4L);
        }
        // Unbound so later glReadPixels calls elsewhere write to client memory again.
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFbo);
        pendingRowSamples = samples;
        pendingRows = rows;
        pending = true;
    }

    private static void collect() {
        if (!pending) {
            return;
        }
        // Cleared before mapping, so a failure here cannot leave a stale read pending.
        pending = false;
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pboId);
        ByteBuffer mapped = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY);
        float measured;
        if (mapped != null) {
            FloatBuffer depths = mapped.asFloatBuffer();
            measured = measureClearance(depths, pendingRowSamples, pendingRows);
            GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
        } else {
            report("readback failed: the pixel buffer would not map, so nothing is being measured");
            // A buffer that will not map is treated as a fully clear lens.
            measured = 1f;
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);

        // Narrowing applies at once; widening back is limited by real elapsed time, capped per step.
        long now = System.nanoTime();
        final float elapsed;
        if (lastCollectNanos == 0L) {
            elapsed = 0f;
        } else {
            elapsed = (now - lastCollectNanos) / 1_000_000_000f;
        }
        lastCollectNanos = now;
        // Caps one widening step at 0.35 of the radius after a long pause.
        float dt = Math.min(elapsed, 0.1f);

        measured = Math.max(MIN_CLEAR_FRACTION, Math.min(1f, measured));
        if (measured < clearFraction) {
            clearFraction = measured;
        } else {
            // Example: at 60 fps each frame adds about 0.058, so recovery from 0.02 to 1 takes
            // roughly 0.28 s.
            clearFraction = Math.min(measured, clearFraction + RELAX_PER_SECOND * dt);
        }
    }

    /** Vertical offset of a row, evenly spaced from {@code -radiusP} to {@code +radiusP}. */
    private static int rowOffset(int row, int radiusP, int rows) {
        if (rows <= 1) {
            return 0;
        }
        // Example: radiusP 40 with 17 rows gives offsets -40, -35, …, 40.
        return Math.round(-radiusP + row * (2f * radiusP) / (rows - 1));
    }

    /**
     * Returns the fraction of the lens radius that is clear (0..1), from the sweep's readback.
     *
     * <p>Samples inside the rim are binned into rings by distance from the centre. Walking
     * outward, the first ring held by the gun whose next ring is also gun (or missing) sets the
     * fraction, less {@link #CLEARANCE_MARGIN}. The reading is only used when the centre ring
     * shows the world; otherwise 1 is returned.</p>
     *
     * @param depths  the row-packed depth readback
     * @param rowSamples  how many samples each row carries
     * @param rows  how many rows were read
     */
    private static float measureClearance(final FloatBuffer depths, final int rowSamples, final int rows) {
        // rowSamples is 2r+1, so this recovers r.
        final int radiusSamples = rowSamples / 2;
        if (radiusSamples < MIN_RINGS) {
            return 1f;
        }
        // Between 4 and 24 rings, and never more rings than pixels of radius.
        final int ringCount = Math.max(MIN_RINGS, Math.min(RINGS, radiusSamples));

        final int[] ringPixels = new int[ringCount];
        final int[] gunPixels = new int[ringCount];
        int worldPixels = 0;
        // These track every sample inside the rim, gun or world, and feed only the log line.
        float lowestDepth = Float.MAX_VALUE;
        float highestDepth = -Float.MAX_VALUE;
        for (int row = 0; row < rows; row++) {
            final int rowBase = row * rowSamples;
            final int dy = rowOffset(row, radiusSamples, rows);
            for (int i = 0; i < rowSamples; i++) {
                final int dx = i - radiusSamples;
                // Distance normalised to the rim. Row corners beyond the rim are skipped.
                final float r = (float) Math.sqrt(dx * dx + dy * dy) / radiusSamples;
                if (r > 1f) {
                    continue;
                }
                final float depth = depths.get(rowBase + i);
                if (depth < lowestDepth) {
                    lowestDepth = depth;
                }
                if (depth > highestDepth) {
                    highestDepth = depth;
                }
                // The clamp puts r == 1 into the last ring.
                final int ring = Math.min(ringCount - 1, (int) (r * ringCount));
                ringPixels[ring]++;
                if (depth < HAND_DEPTH_MAX) {
                    gunPixels[ring]++;
                } else {
                    worldPixels++;
                }
            }
        }

        // The measurement is only trusted when the lens centre itself shows the world.
        final boolean centreIsWorld = ringPixels[0] > 0 && gunPixels[0] < ringPixels[0] * WALL_COVERAGE;

        float clearFraction = 1f;
        for (int ring = 0; ring < ringCount; ring++) {
            if (ringPixels[ring] == 0) {
                continue;
            }
            if (gunPixels[ring] < ringPixels[ring] * WALL_COVERAGE) {
                continue;
            }
            // A gun ring only counts when the next ring is gun too, or there is no usable next ring.
            final boolean corroborated = ring + 1 >= ringCount || ringPixels[ring + 1] == 0
                    || gunPixels[ring + 1] >= ringPixels[ring + 1] * WALL_COVERAGE;
            if (!corroborated) {
                continue;
            }
            // Example: 24 rings with ring 12 the first confirmed gun ring gives 0.5, which becomes
            // 0.4 after the margin.
            clearFraction = (float) ring / ringCount;
            break;
        }
        final boolean wallMeasured = centreIsWorld && worldPixels > 0;
        // Held short of the boundary found, floored at zero.
        clearFraction = Math.max(0f, clearFraction - CLEARANCE_MARGIN);
        report("reading: {} rows of {}, {} rings, world={} depth=[{}, {}] centreIsWorld={} usable={} clearance={}",
                rows, rowSamples, ringCount, worldPixels, lowestDepth, highestDepth, centreIsWorld,
                wallMeasured, wallMeasured ? clearFraction : 1f);
        // Returns 1 when the centre shows the gun or no world sample was seen.
        return wallMeasured ? clearFraction : 1f;
    }

    private static void ensurePbo(int samples) {
        // The buffer only grows. A smaller request reuses the larger buffer.
        if (pboId != -1 && pboSamples >= samples) {
            return;
        }
        if (pboId != -1) {
            GL15.glDeleteBuffers(pboId);
        }
        pboId = GL15.glGenBuffers();
        pboSamples = samples;
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pboId);
        // Size is in bytes, 4 per float.
        GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, samples * 4L, GL15.GL_STREAM_READ);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Frees the buffer and resets smoothing, but does not clear unavailable.
     */
    public static void release() {
        if (pboId != -1) {
            GL15.glDeleteBuffers(pboId);
            pboId = -1;
        }
        pboSamples = 0;
        pending = false;
        clearFraction = 1f;
        lastCollectNanos = 0L;
    }
}
