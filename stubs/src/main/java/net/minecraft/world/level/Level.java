// Stand-in for Minecraft's Level: a dimension's blocks (a map over flat stone terrain), entities and time.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    /** Blocks below this height are stone unless set otherwise. */
    public static final int GROUND_Y = 64;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    protected final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectLinkedOpenHashMap<Entity> entitiesById = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final TickRateManager tickRateManager;
    protected long gameTime, dayTime = 1000L;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, TickRateManager tickRateManager) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.tickRateManager = tickRateManager;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean isClientSide() { return isClientSide; }
    /**
     * Always null here, while Minecraft's server levels return their server.
     */
    public MinecraftServer getServer() { return null; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public long getGameTime() { return gameTime; }
    public void setDayTime(long time) { dayTime = time; }
    public int getMinY() { return -64; }
    public int getMaxY() { return 319; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    // time of day and light
    public int getSkyDarken() {
        double angle = dayTime / 24000.0 - 0.25;
        angle -= Math.floor(angle);
        double light = 1.0 - (Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.5);
        return (int) (Math.clamp(light, 0.0, 1.0) * 11.0);
    }
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Light is coarse here: block light is always 0, and sky light is 15 or 0, being 0 below
        // GROUND_Y or under any set non-air block higher in the column; Minecraft propagates light
        // through its light engine.
        if (layer == LightLayer.BLOCK) return 0;
        if (pos.getY() < GROUND_Y) return 0;
        for (var e : blocks.long2ObjectEntrySet()) {
            BlockPos p = BlockPos.of(e.getLongKey());
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && !e.getValue().isAir()) return 0;
        }
        return 15;
    }

    // blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos.asLong());
        if (set != null) return set;
        return pos.getY() < GROUND_Y && pos.getY() >= getMinY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
    /**
     * Always empty here, whereas Minecraft reads the fluid stored at the position.
     */
    @Override public FluidState getFluidState(BlockPos pos) { return Fluids.EMPTY.defaultFluidState(); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        blocks.put(pos.immutable().asLong(), state);
        setBlocksDirty(pos, old, state);
        // The flags go only to sendBlockUpdated, which is empty here, so no neighbour or client
        // updates happen as they do in Minecraft.
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public void setBlocksDirty(BlockPos pos, BlockState old, BlockState current) {}
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState current, int flags) {}

    // chunks
    public boolean hasChunk(int x, int z) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()) && hasChunkAt(pos); }
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++) for (int z = minZ >> 4; z <= maxZ >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }
    public boolean hasChunksAt(BlockPos from, BlockPos to) { return hasChunksAt(from.getX(), from.getZ(), to.getX(), to.getZ()); }
    /**
     * Builds a new chunk object on every call, so two calls never give the same instance;
     * Minecraft returns the loaded chunk.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }
    /** A sound heard around a position; this stand-in plays no world audio. */
    public void playSound(Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    // entities
    /** Makes the entity visible to lookups; called when the entity enters the level. */
    protected void trackEntity(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }
    protected void untrackEntity(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }
    public Entity getEntity(int id) { return entitiesById.get(id); }
    public Entity getEntity(UUID id) { return entitiesByUuid.get(id); }
    protected Iterable<Entity> entities() { return List.copyOf(entitiesById.values()); }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof Player p) out.add(p);
        return out;
    }
    public boolean addFreshEntity(Entity entity) { return false; }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    // collision
    /** World boxes of every block collision shape touching the box. */
    public List<AABB> getBlockCollisions(Entity entity, AABB box) {
        List<AABB> out = new ArrayList<>();
        CollisionContext context = CollisionContext.of(entity);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    for (AABB local : shape.toAabbs()) {
                        AABB world = local.move(x, y, z);
                        if (world.intersects(box)) out.add(world);
                    }
                }
        return out;
    }
    public boolean noCollision(Entity entity, AABB box) {
        if (!getBlockCollisions(entity, box).isEmpty()) return false;
        if (!worldBorder.isWithinBounds(box)) return false;
        if (entity != null) for (Entity other : getEntities(entity, box)) if (entity.canCollideWith(other)) return false;
        return true;
    }
}
