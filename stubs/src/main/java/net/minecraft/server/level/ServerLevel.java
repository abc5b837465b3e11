// Stand-in for Minecraft (host, not part of the mod): the server's overworld: day time and weather.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

public class ServerLevel {
    private final MinecraftServer server;
    private long dayTime;
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public void m_8615_(long time) {
        dayTime = time;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean m_46471_() {
        return raining;
    }

    public void tick() {
        if (server.m_129900_().m_46170_(GameRules.f_46140_).m_46223_()) dayTime++;
        // Minecraft toggles rain on random timers; this stub only counts down, then ends rain and
        // thunder together, never starting either.
        if (server.m_129900_().m_46170_(GameRules.f_46150_).m_46223_()) {
            if (clearWeatherTime > 0) clearWeatherTime--;
            else if (rainTime > 0 && --rainTime == 0) raining = thundering = false;
        }
    }
}
