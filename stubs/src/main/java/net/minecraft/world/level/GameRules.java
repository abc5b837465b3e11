// Stand-in for Minecraft (host, not part of the mod): the world's game rules (the two the mod switches).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle");
    public static final Key<BooleanValue> f_46150_ = new Key<>("doWeatherCycle");

    private final Map<Key<?>, Object> rules = new HashMap<>();

    public GameRules() {
        rules.put(f_46140_, new BooleanValue(true));
        rules.put(f_46150_, new BooleanValue(true));
    }

    @SuppressWarnings("unchecked")
    public <T> T m_46170_(Key<T> key) {
        return (T) rules.get(key);
    }

    public static final class Key<T> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() {
            return value;
        }

        public void m_46246_(boolean value, MinecraftServer server) {
            // The server is ignored here; Minecraft's setter also runs the rule's change callback
            // with it.
            this.value = value;
        }
    }
}
