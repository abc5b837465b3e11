package com.brarira.taczpip.compat.embeddium;

import com.brarira.taczpip.inline.InlineScopePass;

import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Drops the chunk sections a scope cannot reach, before Sodium draws them.
 *
 * An inline scope pass draws from a separate batch holding only the sections
 * that survive the frustum test, and every other batch is drawn as it is.
 */
@OnlyIn(Dist.CLIENT)
public final class ScopeSectionCuller {
    /**
     * boxInside reads four planes of four floats each (a, b, c, d). The boxes it tests are
     * relative to the camera.
     */
    private static final float[] planes = new float[16];

    private static boolean passActive;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;

    private static MultiDrawBatch scopeBatch;
    private static MultiDrawBatch sourceBatch;
    private static boolean regionActive;
    private static int regionChunkX;
    private static int regionChunkY;
    private static int regionChunkZ;
    private static boolean sectionVisible;

    private ScopeSectionCuller() {
    }

    /**
     * Starts a terrain pass. Culling is active only when the inline scope pass
     * asks for it; the planes are taken from the projection times the model-view.
     */
    public static void beginPass(Matrix4fc projection, Matrix4fc modelView, double x, double y, double z) {
        passActive = InlineScopePass.wantsScopeCulling();
        // Cleared so scopeBatchFor cannot redirect a batch left over from an earlier pass.
        sourceBatch = null;
        if (!passActive) {
            return;
        }

        InlineScopePass.scopeCullPlanes(new Matrix4f(projection).mul(modelView), planes);
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    /** Sized from Sodium's own batch, so an inline pass can always hold every section it might draw. */
    public static void beginRegion(MultiDrawBatch batch, int chunkX, int chunkY, int chunkZ) {
        // A region inherits the pass decision. With culling off, noteSection does nothing and
        // scopeBatchForSection returns null.
        regionActive = passActive;
        sourceBatch = null;
        if (!regionActive) {
            return;
        }

        // The batch only grows and is reused across regions. The old batch is deleted before it is
        // replaced.
        if (scopeBatch == null || scopeBatch.capacity() < batch.capacity()) {
            if (scopeBatch != null) {
                scopeBatch.delete();
            }
            scopeBatch = new MultiDrawBatch(batch.capacity());
        }

        // The same batch serves every region, so it is emptied before each one.
        scopeBatch.clear();
        sourceBatch = batch;
        regionChunkX = chunkX;
        regionChunkY = chunkY;
        regionChunkZ = chunkZ;
    }

    /** Tests one section of the current region against the scope's frustum. */
    public static void noteSection(int localIndex) {
        if (!regionActive) {
            return;
        }

        // Section coordinates become block coordinates (shifting by 4 is times 16), then are made
        // relative to the camera. Region chunk 8 plus local 3 gives 176; with the camera at 170.5
        // that gives 5.5.
        double minX = ((regionChunkX + LocalSectionIndex.unpackX(localIndex)) << 4) - cameraX;
        double minY = ((regionChunkY + LocalSectionIndex.unpackY(localIndex)) << 4) - cameraY;
        double minZ = ((regionChunkZ + LocalSectionIndex.unpackZ(localIndex)) << 4) - cameraZ;
        // scopeBatchForSection reads this flag, so noteSection must run for a section before that
        // call.
        sectionVisible = boxInside(minX, minY, minZ, minX + 16, minY + 16, minZ + 16);
    }

    /** The scope batch when the current section is visible to the scope, otherwise {@code null}. */
    public static MultiDrawBatch scopeBatchForSection() {
        return regionActive && sectionVisible ? scopeBatch : null;
    }

    /** Redirects the single region the culler rewrote; every other batch passes through untouched. */
    public static MultiDrawBatch scopeBatchFor(MultiDrawBatch drawn) {
        return drawn == sourceBatch && scopeBatch != null ? scopeBatch : drawn;
    }

    private static boolean boxInside(double x0, double y0, double z0, double x1, double y1, double z1) {
        for (int i = 0; i < 16; i += 4) {
            float a = planes[i];
            float b = planes[i + 1];
            float c = planes[i + 2];
            float d = planes[i + 3];

            // The corner furthest along the normal. The box leaves the frustum only
            // when even this point falls behind a plane.
            double far = a * (a >= 0 ? x1 : x0) + b * (b >= 0 ? y1 : y0) + c * (c >= 0 ? z1 : z0) + d;
            // One plane with the whole box behind it is enough to drop the box. A box that lies
            // outside only across a corner is kept, so a visible section is never dropped.
            if (far < 0) {
                return false;
            }
        }
        return true;
    }
}
