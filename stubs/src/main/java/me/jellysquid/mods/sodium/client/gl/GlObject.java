// Stand-in for Embeddium (host, not part of the mod): base of GL-named objects.
package me.jellysquid.mods.sodium.client.gl;

public abstract class GlObject {
    private int handle = Integer.MIN_VALUE;

    protected GlObject() {
    }

    protected final void setHandle(int handle) {
        this.handle = handle;
    }

    public final int handle() {
        if (handle == Integer.MIN_VALUE) {
            throw new IllegalStateException("GL object has no handle");
        }
        return handle;
    }

    protected final void invalidateHandle() {
        handle = Integer.MIN_VALUE;
    }
}
