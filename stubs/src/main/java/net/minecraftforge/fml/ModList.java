// Stand-in for Forge (host, not part of the mod): which mods are present; "oculus" follows the Oculus stand-in's setup.
package net.minecraftforge.fml;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        if ("oculus".equals(modId)) {
            return stubhost.ShaderPacks.loaded();
        }
        return ModLoader.MOD_IDS.contains(modId);
    }
}
