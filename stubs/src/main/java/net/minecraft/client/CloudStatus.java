// Stand-in for Minecraft (host, not part of the mod): cloud rendering setting.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
