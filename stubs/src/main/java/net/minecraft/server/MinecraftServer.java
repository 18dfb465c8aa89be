// Stand-in for Minecraft's MinecraftServer: the integrated server, its levels, players, tasks, ticks and saving.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.BUILTIN;
    private final TickRateManager tickRateManager = new TickRateManager();
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private Commands commands;
    private int tickCount;
    private boolean running, stopped;

    /** A server for the world in worldDir; the overworld is its one level. Call start() before ticking. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        overworld = new ServerLevel(this, Level.OVERWORLD, this.worldDir);
        playerList = new PlayerList(this, new PlayerDataStorage(getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile()));
    }

    /** Builds the commands, fires the starting events and loads the spawn chunks. */
    public void start() {
        running = true;
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        commands = new Commands(Commands.CommandSelection.INTEGRATED, CommandBuildContext.simple(registryAccess));
        overworld().getChunk(0, 0);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One server tick: queued tasks, connections, every level, entity updates to clients, then the end-of-tick listeners. Stops a halted server. */
    public void tickServer() {
        if (stopped) return;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        runAllTasks();
        connection.tick();
        playerList.tick();
        for (ServerLevel level : getAllLevels()) level.tick();
        connection.broadcastChanges();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (!running) stopServer();
    }

    /** Saves players and levels, disconnects everyone and closes the levels. */
    public void stopServer() {
        if (stopped) return;
        stopped = true;
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        runAllTasks();
        connection.stop();
        playerList.saveAll();
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) level.save(null, true, false);
        for (ServerLevel level : getAllLevels()) {
            try {
                level.close();
            } catch (IOException e) {
                System.err.println("Failed to close " + level + ": " + e);
            }
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Asks the server to stop; it stops at the end of the current or next tick. */
    public void halt(boolean waitForShutdown) { running = false; }

    /** Runs the task now on the server thread, or queues it for the next tick from another thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }
    private void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Takes a client link's server end through configuration into play as the named player. */
    public void acceptConnection(Connection serverEnd, String playerName) {
        connection.accept(serverEnd, c -> playerList.placeNewPlayer(playerName), playerList::remove);
    }

    public ServerConnectionListener getConnection() { return connection; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld in this stub; Minecraft's server creates a level for each dimension, the
     * Nether and the End included, and returns them all.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
}
