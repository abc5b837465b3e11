// Stand-in for Oculus (host, not part of the mod): Oculus' handle on the level renderer; the stand-in world needs nothing from it.
package net.coderbot.iris.mixin;

public interface LevelRendererAccessor {
}
