// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, commands and a task queue (see README).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtText;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path runDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        // The clock is kept with the world in world/level.dat, as the game does.
        try {
            if (Files.exists(levelDat())) {
                CompoundTag time = NbtText.read(Files.readString(levelDat()));
                overworld.setGameTime(time.getLong("Time"));
                overworld.setDayTime(time.getLong("DayTime"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path levelDat() { return runDir.resolve("world/level.dat"); }

    public Path getRunDir() { return runDir; }
    public Path getWorldPath(LevelResource resource) { return runDir.resolve("world").resolve(resource.id()).normalize(); }
    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }

    public void execute(Runnable task) { tasks.add(task); }

    // Host helper: runs the tasks queued so far on the calling thread (ones they queue wait for the next call).
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    // Host helper: one tick of the world.
    public void tickWorld() {
        tickCount++;
        overworld.tick();
    }

    // Host helper: writes all dirty SavedData and the clock.
    public void saveAll() {
        overworld.getDataStorage().save();
        CompoundTag time = new CompoundTag();
        time.putLong("Time", overworld.getGameTime());
        time.putLong("DayTime", overworld.getDayTime());
        try {
            Files.createDirectories(levelDat().getParent());
            Files.writeString(levelDat(), NbtText.write(time));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
