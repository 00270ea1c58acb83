// Stand-in for Minecraft's integrated (singleplayer) server (the host's part, not render-lib's): a task queue run
// on each client tick, the player list, the world clocks and the weather.
package net.minecraft.client.server;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;

public class IntegratedServer implements Executor {
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final ServerLevel level;
    private int clearWeatherTime;
    private boolean raining;
    private boolean thundering;

    public IntegratedServer(ServerLevel level) {
        this.level = level;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: runs the queued tasks and advances the level's clock. */
    public void tickServer() {
        Runnable task;
        while ((task = poll()) != null) {
            task.run();
        }
        level.dimensionType().defaultClock().ifPresent(clock -> clock.tick());
    }

    private synchronized Runnable poll() {
        return tasks.poll();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.raining = raining;
        this.thundering = thundering;
    }
}
