// Stand-in for Minecraft (host, not part of the mod): the lightmap (the stand-in world is fully lit, so it holds no texture).
package net.minecraft.client.renderer;

public class LightTexture {
}
