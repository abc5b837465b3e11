// Stand-in for Minecraft (host, not part of the mod): a key binding and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public void m_7249_(boolean down) {
        isDown = down;
    }

    public boolean m_90857_() {
        return isDown;
    }

    public String m_90860_() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + category + ", key " + defaultKey + ")";
    }
}
