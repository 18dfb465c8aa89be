// Stand-in for Minecraft's ServerLevel: a server dimension that loads chunks around players, ticks entities and saves blocks and entity chunks.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.LevelCallback;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public class ServerLevel extends Level {
    /** Chunks within this many chunks of a player are loaded. */
    public static final int VIEW_DISTANCE = 4;
    private final MinecraftServer server;
    private final Path folder;
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final LongSet loadedChunks = new LongOpenHashSet();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<ServerPlayer> blockSynced = Collections.newSetFromMap(new IdentityHashMap<>());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, server.registryAccess(), false, server.tickRateManager());
        this.server = server;
        this.folder = folder;
        this.entityManager = new PersistentEntitySectionManager<>(Entity.class, new EntityCallbacks(),
                new EntityStorage(new SimpleRegionStorage(folder.resolve("entities")), this));
        loadBlocks();
    }

    @Override public MinecraftServer getServer() { return server; }
    public Iterable<Entity> getAllEntities() { return entities(); }
    @Override public List<ServerPlayer> players() { return List.copyOf(players); }

    // chunks
    @Override public boolean hasChunk(int x, int z) { return loadedChunks.contains(ChunkPos.pack(x, z)); }
    /** Loads the chunk (and its stored entities) if needed. */
    @Override public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.pack(x, z);
        if (loadedChunks.add(key)) entityManager.ensureChunkLoaded(key);
        return super.getChunk(x, z);
    }
    /** Tells the players' clients of a block change. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState current, int flags) {
        // Sent at once to each block-synced player in this level, however far off; Minecraft
        // instead marks the change in its chunk and sends it only to players who can see that
        // chunk.
        for (ServerPlayer player : players) if (blockSynced.contains(player)) player.connection.send(new ClientboundBlockUpdatePacket(pos.immutable(), current));
    }
    /** A player whose connection is new gets every set block once. */
    private void syncBlocks(ServerPlayer player) {
        if (player.connection == null || !blockSynced.add(player)) return;
        for (var e : blocks.long2ObjectEntrySet()) player.connection.send(new ClientboundBlockUpdatePacket(BlockPos.of(e.getLongKey()), e.getValue()));
    }
    public boolean areEntitiesLoaded(long chunk) { return entityManager.areEntitiesLoaded(chunk); }
    private void loadAround(BlockPos pos, int radius) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) getChunk((pos.getX() >> 4) + x, (pos.getZ() >> 4) + z);
    }

    // entities
    @Override public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        getChunk(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4);
        return entityManager.addNewEntity(entity);
    }
    public void addNewPlayer(ServerPlayer player) {
        loadAround(player.blockPosition(), VIEW_DISTANCE);
        if (entityManager.addNewEntity(player)) players.add(player);
    }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { player.remove(reason); }

    /** Heard by this level's players within 16 blocks (farther when louder), except the one given. */
    @Override
    public void playSound(Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer player : players()) {
            if (player != except && player.connection != null && player.distanceToSqr(x, y, z) < range * range) {
                player.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch));
            }
        }
    }

    /** One game tick: time, chunks around players, then every entity not riding (riders tick after their vehicle). */
    public void tick() {
        // Only time, chunk loading and entities advance here: Minecraft's tick also runs weather,
        // scheduled and random block ticks and mob spawning, and holds dayTime still when the
        // daylight-cycle game rule is off.
        gameTime++;
        dayTime++;
        for (ServerPlayer player : players()) {
            loadAround(player.blockPosition(), VIEW_DISTANCE);
            syncBlocks(player);
        }
        for (Entity entity : entities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            tickNonPassenger(entity);
        }
    }
    private void tickNonPassenger(Entity entity) {
        entity.tick();
        getChunk(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4);
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }
    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
        } else {
            passenger.rideTick();
            for (Entity p : passenger.getPassengers()) tickPassenger(passenger, p);
        }
    }

    // saving
    /** Writes the blocks and every loaded entity chunk; skipped when skipSave. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        saveBlocks();
        // flush is ignored and every loaded entity chunk is written in full, where Minecraft's
        // level does that only when flushing and otherwise runs an autosave pass.
        entityManager.saveAll();
    }
    public void close() throws IOException { entityManager.close(); }

    private Path blocksFile() { return folder.resolve("blocks.dat"); }
    /**
     * Blocks go to one blocks.dat with each set block's position and name, so loadBlocks brings
     * back only default states; Minecraft keeps full block states in per-chunk region files.
     */
    private void saveBlocks() {
        ListTag list = new ListTag();
        for (var e : blocks.long2ObjectEntrySet()) {
            BlockState state = e.getValue();
            CompoundTag tag = new CompoundTag();
            tag.putLong("Pos", e.getLongKey());
            tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
            list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Blocks", list);
        root.putLong("Time", gameTime);
        root.putLong("DayTime", dayTime);
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(root, blocksFile());
        } catch (IOException e) {
            System.err.println("Failed to save blocks of " + dimension().identifier() + ": " + e);
        }
    }
    private void loadBlocks() {
        if (!Files.isRegularFile(blocksFile())) return;
        try {
            CompoundTag root = NbtIo.readCompressed(blocksFile(), NbtAccounter.unlimitedHeap());
            gameTime = root.getLongOr("Time", 0L);
            dayTime = root.getLongOr("DayTime", dayTime);
            for (Tag t : root.getListOrEmpty("Blocks")) {
                CompoundTag tag = t.asCompound().orElseThrow();
                Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
                Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
                if (block == null) continue;
                blocks.put(tag.getLongOr("Pos", 0L), block.defaultBlockState());
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Failed to load blocks of " + dimension().identifier() + ": " + e);
        }
    }

    private final class EntityCallbacks implements LevelCallback<Entity> {
        @Override public void onTrackingStart(Entity entity) {
            trackEntity(entity);
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, ServerLevel.this);
        }
        @Override public void onTrackingEnd(Entity entity) {
            untrackEntity(entity);
            if (entity instanceof ServerPlayer player) {
                players.remove(player);
                blockSynced.remove(player);
            }
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, ServerLevel.this);
        }
        @Override public void onDestroyed(Entity entity) {}
    }

    @Override public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
}
