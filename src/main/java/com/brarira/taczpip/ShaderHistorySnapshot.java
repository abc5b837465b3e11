/*
 * Saves the contents of chosen GL textures and buffers so they can later be written back over the
 * originals. capture skips null, non-positive and duplicate refs, then copies each texture's whole
 * mip chain and each buffer on the GPU into backup storage taken from static pools keyed by shape
 * or byte size. restore copies the backups back and returns them to the pools, while close returns
 * them without copying. captureCounter acts as a clock: returned storage is stamped with it, and
 * each capture deletes pooled storage idle for more than POOL_MAX_IDLE_CAPTURES captures. Every
 * public entry point expects the render thread, which also guards the unsynchronised static pools.
 */
package com.brarira.taczpip;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * Backs up the contents of textures and buffers a shader pipeline may write, so they can be
 * copied back afterwards.
 *
 * <p>Backup storage is pooled by shape and reused across captures; pooled entries left unused
 * for too many captures are deleted.
 */
public final class ShaderHistorySnapshot implements AutoCloseable {
    /** A GL texture plus its target. */
    public record TextureRef(int id, int target) {
    }

    /**
     * A GL buffer id and the number of bytes to back up, counted from offset 0.
     */
    public record BufferRef(int id, long size) {
    }

    /**
     * Pairs an original with its backup and keeps the shape needed both to copy every mip level
     * back and to rebuild the pool key on release.
     */
    private record TextureCopy(
            int original,
            int backup,
            int target,
            int internalFormat,
            int levels,
            int width,
            int height,
            int depth) {
    }

    private record BufferCopy(int original, int backup, long size) {
    }

    /**
     * Backup textures are interchangeable only when all of these match, because glTexStorage
     * allocates storage whose format and size cannot change afterwards.
     */
    private record TexturePoolKey(
            int target,
            int internalFormat,
            int levels,
            int width,
            int height,
            int depth) {
    }

    /**
     * releasedAt is the captureCounter value at the moment the id went back to the pool; trimPool
     * ages entries against it.
     */
    private record Pooled(int id, long releasedAt) {
    }

    /** Pooled backups that have gone unused for more than this many captures are deleted. */
    private static final long POOL_MAX_IDLE_CAPTURES = 240L;

    /**
     * New releases are pushed at the head and acquisition pops from the head, while trimming works
     * from the tail, so each deque runs from newest to oldest.
     */
    private static final Map<TexturePoolKey, ArrayDeque<Pooled>> TEXTURE_POOL = new HashMap<>();
    /**
     * Buffer backups are shared only between buffers of exactly the same byte size.
     */
    private static final Map<Long, ArrayDeque<Pooled>> BUFFER_POOL = new HashMap<>();
    /**
     * Advanced once per capture, before any storage is taken.
     */
    private static long captureCounter;

    private final List<TextureCopy> textures = new ArrayList<>();
    private final List<BufferCopy> buffers = new ArrayList<>();

    /**
     * Set by restore or close so that backups go back to the pool at most once.
     */
    private boolean restored;

    private ShaderHistorySnapshot() {
    }

    /**
     * @param textureRefs textures to back up, with their targets
     * @param bufferRefs  buffers to back up, with their sizes
     */
    public static ShaderHistorySnapshot capture(
            final Collection<TextureRef> textureRefs,
            final Collection<BufferRef> bufferRefs) {
        RenderSystem.assertOnRenderThread();
        captureCounter++;
        final ShaderHistorySnapshot snapshot = new ShaderHistorySnapshot();
        try {
            final Set<Long> seenTextures = new HashSet<>();
            for (final TextureRef ref : textureRefs) {
                if (ref == null || ref.id() <= 0) {
                    continue;
                }
                // The target is packed into the high 32 bits and the id into the low 32, so the
                // same id under two targets counts as two textures; the mask stops a negative id
                // from sign-extending over the target bits.
                final long key = ((long) ref.target() << 32) | (ref.id() & 0xffffffffL);
                if (seenTextures.add(key)) {
                    snapshot.captureTexture(ref);
                }
            }

            // Buffers are deduplicated by id alone, so for a repeated id with a different size
            // only the first ref is copied.
            final Set<Integer> seenBuffers = new HashSet<>();
            for (final BufferRef ref : bufferRefs) {
                if (ref == null || ref.id() <= 0 || ref.size() <= 0L) {
                    continue;
                }
                if (seenBuffers.add(ref.id())) {
                    snapshot.captureBuffer(ref);
                }
            }

            return snapshot;
        } catch (final Throwable throwable) {
            // Backups already made go back to the pool before the error is rethrown, so a partial
            // capture leaks no storage.
            snapshot.close();
            throw throwable;
        } finally {
            // This runs on success and on failure alike, trimming the pools after this capture's
            // acquisitions and clearing the texture-unit and copy-buffer bindings that capture
            // changed.
            trimPools();
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(0);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
        }
    }

    private void captureTexture(final TextureRef ref) {
        // The level queries below read from whatever texture is bound to the target, so the bind
        // must come first.
        GL11.glBindTexture(ref.target(), ref.id());

        final int level = 0;
        final int width = GL11.glGetTexLevelParameteri(ref.target(), level, GL11.GL_TEXTURE_WIDTH);
        // A zero width at level 0 means there is no storage; the texture is skipped and never
        // recorded.
        if (width <= 0) {
            return;
        }

        final int height = ref.target() == GL11.GL_TEXTURE_1D ? 1 : GL11.glGetTexLevelParameteri(ref.target(), level, GL11.GL_TEXTURE_HEIGHT);
        final int depth = ref.target() == GL12.GL_TEXTURE_3D ? GL11.glGetTexLevelParameteri(ref.target(), level, GL12.GL_TEXTURE_DEPTH) : 1;
        final int internalFormat = GL11.glGetTexLevelParameteri(ref.target(), level, GL11.GL_TEXTURE_INTERNAL_FORMAT);

        // Rectangle textures have a single level.
        final int levels = ref.target() == GL31.GL_TEXTURE_RECTANGLE ? 1 : countLevels(ref.target());

        final int backup = acquireTexture(new TexturePoolKey(ref.target(), internalFormat, levels, width, height, depth));

        // Each level halves the size, floored at 1: a width of 100 gives 12 at mip 3 and 1 from
        // mip 7 on, where 100 >> 7 is 0.
        for (int mip = 0; mip < levels; mip++) {
            final int mipWidth = Math.max(1, width >> mip);
            final int mipHeight = ref.target() == GL11.GL_TEXTURE_1D ? 1 : Math.max(1, height >> mip);
            final int mipDepth = ref.target() == GL12.GL_TEXTURE_3D ? Math.max(1, depth >> mip) : 1;
            GL43.glCopyImageSubData(
                    ref.id(),
                    ref.target(),
                    mip,
                    0,
                    0,
                    0,
                    backup,
                    ref.target(),
                    mip,
                    0,
                    0,
                    0,
                    mipWidth,
                    mipHeight,
                    mipDepth);
        }

        this.textures.add(new TextureCopy(ref.id(), backup, ref.target(), internalFormat, levels, width, height, depth));
    }

    /** Counts the mip levels of the bound texture that have a width, up to 16. */
    private static int countLevels(final int target) {
        // Probes from level 1 upward on the bound texture until a level has no width or 16 is
        // reached; a full 256x256 chain gives 9.
        int levels = 1;
        while (levels < 16 && GL11.glGetTexLevelParameteri(target, levels, GL11.GL_TEXTURE_WIDTH) > 0) {
            levels++;
        }
        return levels;
    }

    private static int acquireTexture(final TexturePoolKey key) {
        final ArrayDeque<Pooled> free = TEXTURE_POOL.get(key);
        if (free != null && !free.isEmpty()) {
            // Reuses the most recently released backup of this exact shape.
            return free.pop().id();
        }

        // The new texture is given immutable storage of exactly the key's shape, so it slots back
        // into the same pool entry on release; every target other than 1D and 3D takes the 2D
        // path.
        final int backup = GL11.glGenTextures();
        GL11.glBindTexture(key.target(), backup);
        if (key.target() == GL11.GL_TEXTURE_1D) {
            GL42.glTexStorage1D(key.target(), key.levels(), key.internalFormat(), key.width());
        } else if (key.target() == GL12.GL_TEXTURE_3D) {
            GL42.glTexStorage3D(key.target(), key.levels(), key.internalFormat(), key.width(), key.height(), key.depth());
        } else {
            GL42.glTexStorage2D(key.target(), key.levels(), key.internalFormat(), key.width(), key.height());
        }
        return backup;
    }

    private void captureBuffer(final BufferRef ref) {
        // Both offsets are 0, so exactly the first size bytes are copied.
        final int backup = acquireBuffer(ref.size());
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, backup);
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, ref.id());
        GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0L, 0L, ref.size());
        this.buffers.add(new BufferCopy(ref.id(), backup, ref.size()));
    }

    private static int acquireBuffer(final long size) {
        final ArrayDeque<Pooled> free = BUFFER_POOL.get(size);
        if (free != null && !free.isEmpty()) {
            return free.pop().id();
        }

        final int backup = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, backup);
        GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, size, GL15.GL_STREAM_COPY);
        return backup;
    }

    /**
     * Only the first call copies. The flag is set before any work, so a failure partway through
     * never triggers a second attempt.
     */
    public void restore() {
        if (this.restored) {
            return;
        }
        this.restored = true;

        RenderSystem.assertOnRenderThread();
        try {
            for (final TextureCopy copy : this.textures) {
                for (int mip = 0; mip < copy.levels(); mip++) {
                    final int mipWidth = Math.max(1, copy.width() >> mip);
                    final int mipHeight = copy.target() == GL11.GL_TEXTURE_1D ? 1 : Math.max(1, copy.height() >> mip);
                    final int mipDepth = copy.target() == GL12.GL_TEXTURE_3D ? Math.max(1, copy.depth() >> mip) : 1;
                    GL43.glCopyImageSubData(
                            copy.backup(),
                            copy.target(),
                            mip,
                            0,
                            0,
                            0,
                            copy.original(),
                            copy.target(),
                            mip,
                            0,
                            0,
                            0,
                            mipWidth,
                            mipHeight,
                            mipDepth);
                }
            }

            // Same copy as in captureBuffer with read and write swapped.
            for (final BufferCopy copy : this.buffers) {
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, copy.backup());
                GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, copy.original());
                GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0L, 0L, copy.size());
            }
        } finally {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(0);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);

            // Backups are returned to the pool even if a copy throws.
            releaseBackups();
        }
    }

    private void releaseBackups() {
        for (final TextureCopy copy : this.textures) {
            final TexturePoolKey key = new TexturePoolKey(
                    copy.target(), copy.internalFormat(), copy.levels(), copy.width(), copy.height(), copy.depth());
            // Stamped with the current counter; a later capture only deletes it once more than
            // POOL_MAX_IDLE_CAPTURES further captures have passed.
            TEXTURE_POOL.computeIfAbsent(key, k -> new ArrayDeque<>())
                    .push(new Pooled(copy.backup(), captureCounter));
        }
        for (final BufferCopy copy : this.buffers) {
            BUFFER_POOL.computeIfAbsent(copy.size(), k -> new ArrayDeque<>())
                    .push(new Pooled(copy.backup(), captureCounter));
        }

        // Emptied so a later close or release has nothing left to return.
        this.textures.clear();
        this.buffers.clear();
    }

    private static void trimPools() {
        trimPool(TEXTURE_POOL, true);
        trimPool(BUFFER_POOL, false);
    }

    private static <K> void trimPool(final Map<K, ArrayDeque<Pooled>> pool, final boolean texture) {
        final Iterator<Map.Entry<K, ArrayDeque<Pooled>>> entries = pool.entrySet().iterator();
        while (entries.hasNext()) {
            final ArrayDeque<Pooled> free = entries.next().getValue();
            // Only the oldest entry at the tail is checked, and trimming stops at the first one
            // still young enough. With the counter at 500, an entry stamped 250 is deleted (250 >
            // 240) and one stamped 260 is kept.
            while (!free.isEmpty() && captureCounter - free.peekLast().releasedAt() > POOL_MAX_IDLE_CAPTURES) {
                final int id = free.pollLast().id();
                if (texture) {
                    GL11.glDeleteTextures(id);
                } else {
                    GL15.glDeleteBuffers(id);
                }
            }
            // Empty deques are removed so the maps do not fill with dead keys.
            if (free.isEmpty()) {
                entries.remove();
            }
        }
    }

    /** Deletes all pooled backup storage. */
    public static void releasePool() {
        // Only pooled storage is deleted; backups still held by an unreleased snapshot are not in
        // the maps and come back to them later.
        for (final ArrayDeque<Pooled> free : TEXTURE_POOL.values()) {
            for (final Pooled pooled : free) {
                GL11.glDeleteTextures(pooled.id());
            }
        }
        for (final ArrayDeque<Pooled> free : BUFFER_POOL.values()) {
            for (final Pooled pooled : free) {
                GL15.glDeleteBuffers(pooled.id());
            }
        }
        TEXTURE_POOL.clear();
        BUFFER_POOL.clear();
    }

    @Override
    public void close() {
        // After restore this does nothing, since restore has already returned the backups.
        if (!this.restored) {
            this.restored = true;
            releaseBackups();
        }
    }
}
