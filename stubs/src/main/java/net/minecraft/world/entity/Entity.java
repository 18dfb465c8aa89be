// Stand-in for Minecraft's Entity: position, motion, collision, riding, removal and saved data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements EntityAccess, SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final Codec<List<Float>> ROTATION = Codec.FLOAT.listOf();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision, noPhysics;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    public int tickCount;
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private Component customName;
    private boolean invulnerable;
    private final VecDeltaCodec packetPositionCodec = new VecDeltaCodec();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = getDimensions(Pose.STANDING);
        this.bb = dimensions.makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    // synched data
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public SynchedEntityData getEntityData() { return entityData; }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    // identity
    public EntityType<?> getType() { return type; }
    @Override public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    @Override public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public String getEncodeId() {
        Identifier key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    // names
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void sendSystemMessage(Component message) {}

    // position and rotation
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPos(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
        bb = makeBoundingBox();
    }
    public void setOldPos() { xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPos();
    }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    /** The base the client decodes relative position updates of this entity from. */
    public VecDeltaCodec getPositionCodec() { return packetPositionCodec; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

    /** Moves to a level and position; the level must be the entity's own in this stand-in. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (target != level) return false;
        snapTo(relatives.contains(Relative.X) ? getX() + x : x, relatives.contains(Relative.Y) ? getY() + y : y, relatives.contains(Relative.Z) ? getZ() + z : z,
                relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot, relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot);
        for (Entity passenger : passengers) positionRider(passenger);
        return true;
    }

    // size and collision
    public final AABB getBoundingBox() { return bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    /**
     * The standing pose is always used here, while Minecraft sizes the entity for its current
     * pose.
     */
    public void refreshDimensions() { dimensions = getDimensions(Pose.STANDING); bb = makeBoundingBox(); }
    public float getBbHeight() { return dimensions.height(); }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other); }
    public float maxUpStep() { return 0.0F; }

    /** Moves by the given motion, stopped by block collision boxes, stepping up by maxUpStep(). */
    public void move(MoverType type, Vec3 movement) {
        // The MoverType argument is ignored here, whereas Minecraft limits piston moves and, after
        // moving, applies block effects and fall handling.
        if (noPhysics) { setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z); return; }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-14) setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xBlocked = Math.abs(movement.x - allowed.x) > 1.0E-5, zBlocked = Math.abs(movement.z - allowed.z) > 1.0E-5;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (horizontalCollision) setDeltaMovement(xBlocked ? 0.0 : deltaMovement.x, deltaMovement.y, zBlocked ? 0.0 : deltaMovement.z);
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
    }

    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        // Only block collision boxes stop the move here; Minecraft's collide also gathers
        // collidable entities, such as boats, and the world border.
        List<AABB> walls = level.getBlockCollisions(this, box.expandTowards(movement).inflate(1.0E-7));
        Vec3 moved = collideWith(movement, box, walls);
        boolean blocked = movement.x != moved.x || movement.z != moved.z;
        boolean grounded = onGround || movement.y != moved.y && movement.y < 0.0;
        if (maxUpStep() > 0.0F && grounded && blocked) {
            Vec3 up = new Vec3(movement.x, maxUpStep(), movement.z);
            List<AABB> stepWalls = level.getBlockCollisions(this, box.expandTowards(up).inflate(1.0E-7));
            Vec3 stepped = collideWith(up, box, stepWalls);
            AABB raised = box.move(stepped);
            Vec3 down = collideWith(new Vec3(0, -stepped.y + Math.min(movement.y, 0.0), 0), raised, level.getBlockCollisions(this, raised.expandTowards(0, -stepped.y + Math.min(movement.y, 0.0), 0)));
            Vec3 total = stepped.add(down);
            if (total.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) return total;
        }
        return moved;
    }

    private static Vec3 collideWith(Vec3 m, AABB box, List<AABB> walls) {
        double dy = m.y, dx = m.x, dz = m.z;
        if (dy != 0) { dy = sweep(1, dy, box, walls); box = box.move(0, dy, 0); }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0) { dz = sweep(2, dz, box, walls); box = box.move(0, 0, dz); }
        if (dx != 0) { dx = sweep(0, dx, box, walls); box = box.move(dx, 0, 0); }
        if (!zFirst && dz != 0) dz = sweep(2, dz, box, walls);
        return new Vec3(dx, dy, dz);
    }

    private static double sweep(int axis, double d, AABB box, List<AABB> walls) {
        for (AABB w : walls) {
            double bMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, bMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double wMin = axis == 0 ? w.minX : axis == 1 ? w.minY : w.minZ, wMax = axis == 0 ? w.maxX : axis == 1 ? w.maxY : w.maxZ;
            boolean overlaps = (axis == 0 || box.minX < w.maxX - 1.0E-7 && box.maxX > w.minX + 1.0E-7)
                    && (axis == 1 || box.minY < w.maxY - 1.0E-7 && box.maxY > w.minY + 1.0E-7)
                    && (axis == 2 || box.minZ < w.maxZ - 1.0E-7 && box.maxZ > w.minZ + 1.0E-7);
            if (!overlaps) continue;
            if (d > 0 && bMax <= wMin + 1.0E-7) d = Math.min(d, wMin - bMax);
            else if (d < 0 && bMin >= wMax - 1.0E-7) d = Math.max(d, wMax - bMin);
        }
        return Math.abs(d) < 1.0E-7 ? 0.0 : d;
    }

    // ticking
    public void tick() { baseTick(); }
    /**
     * This only records the old position and counts ticks here; Minecraft's baseTick also handles
     * fire, fluids, portals and more.
     */
    public void baseTick() {
        setOldPos();
        tickCount++;
    }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    /** A player right-clicks this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // riding
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == null) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!vehicle.couldAcceptPassenger()) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }
    protected boolean couldAcceptPassenger() { return true; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }
    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }
    public void stopRiding() { removeVehicle(); }
    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public Stream<Entity> getIndirectPassengersStream() { return passengers.stream().flatMap(p -> Stream.concat(Stream.of(p), p.getIndirectPassengersStream())); }
    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), getIndirectPassengersStream()); }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public LivingEntity getControllingPassenger() { return null; }
    public void positionRider(Entity passenger) {
        // Riders are put at three quarters of the vehicle's height here, while Minecraft places
        // them at the vehicle's passenger attachment points.
        if (hasPassenger(passenger)) passenger.setPos(getX(), getY() + getBbHeight() * 0.75, getZ());
    }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }
    /**
     * This is always false here, so canRide never refuses; Minecraft reads the crouching flag from
     * synched data.
     */
    public boolean isShiftKeyDown() { return false; }

    // removal
    public final boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    @Override public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
        levelCallback.onRemove(reason);
        levelCallback = EntityInLevelCallback.NULL;
    }
    @Override public void setLevelCallback(EntityInLevelCallback callback) { levelCallback = callback; }
    @Override public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && getEncodeId() != null;
    }

    // flags
    public boolean isInvulnerable() { return invulnerable; }
    /**
     * This is always false here; Minecraft reads the invisibility flag from synched data.
     */
    public boolean isInvisible() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isControlledByLocalInstance() { return !level.isClientSide(); }

    // saved data
    public boolean save(ValueOutput output) { return !isPassenger() && saveAsPassenger(output); }
    public boolean saveAsPassenger(ValueOutput output) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        output.putString("id", id);
        saveWithoutId(output);
        return true;
    }
    public void saveWithoutId(ValueOutput output) {
        Vec3 pos = vehicle != null ? new Vec3(vehicle.getX(), getY(), vehicle.getZ()) : position;
        // Only these fields are written here; Minecraft also saves fall distance, fire, air and
        // tags, among others.
        output.store("Pos", Vec3.CODEC, pos);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.store("Rotation", ROTATION, List.of(yRot, xRot));
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        // The name is saved as plain text and read back as a literal, so its styling is lost;
        // Minecraft stores the full component.
        if (customName != null) output.putString("CustomName", customName.getString());
        addAdditionalSaveData(output);
        if (isVehicle()) {
            ValueOutput.ValueOutputList list = output.childrenList("Passengers");
            for (Entity p : passengers) {
                ValueOutput child = list.addChild();
                if (!p.saveAsPassenger(child)) list.discardLast();
            }
        }
    }
    public void load(ValueInput input) {
        Vec3 pos = input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO);
        setDeltaMovement(input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO));
        List<Float> rot = input.read("Rotation", ROTATION).orElse(List.of(0.0F, 0.0F));
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        setYRot(rot.size() > 0 ? rot.get(0) : 0.0F);
        setXRot(rot.size() > 1 ? rot.get(1) : 0.0F);
        snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        customName = input.getString("CustomName").map(Component::literal).orElse(null);
        readAdditionalSaveData(input);
    }
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX()) + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
