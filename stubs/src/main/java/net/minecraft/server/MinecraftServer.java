// Stand-in for Minecraft (host, not part of the mod): the integrated server: a task queue run once per game tick, one level, rules and players.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;

public class MinecraftServer {
    private final Path worldDir;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ServerLevel overworld;
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    public Path getWorldDir() {
        return worldDir;
    }

    /** Runs the task on the next server tick. */
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    public void tickServer() {
        Runnable task;
        int n;
        synchronized (this) {
            n = tasks.size();
        }
        // Only the tasks queued before this tick; tasks they queue run next tick.
        for (int i = 0; i < n; i++) {
            synchronized (this) {
                task = tasks.poll();
            }
            task.run();
        }
        overworld.tick();
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public GameRules m_129900_() {
        return gameRules;
    }

    public PlayerList m_6846_() {
        return playerList;
    }
}
