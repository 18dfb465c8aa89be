/*
 * Finds a spot near a lectern where a car frame fits, rests on ground and stays in reach, plus a
 * standing spot for the player, and rechecks such spots later. find and findDeployment try the
 * lectern's front, clockwise, counter-clockwise and back sides at 4, 5 and 6 blocks, lift each
 * candidate onto ground through GaragePlacementPolicy, then test the frame box with the shared
 * helpers loaded, permitted, occupied and the level's collision queries. The first candidate
 * passing every test wins, so the search order sets preference. All members are static and keep no
 * state.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.AutomobileFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GarageReturnPlacement {
    /**
     * Car position, car yaw (the chosen side's rotation) and the player's position to use with it.
     */
    public record Placement(Vec3 car, float yaw, Vec3 player) {}

    private GarageReturnPlacement() {
    }

    /**
     * Empty if the car is in another level, lacks complete garage components, or no candidate
     * passes. The car itself is passed to the collision and entity queries so its own body does
     * not block its new spot.
     */
    public static Optional<Placement> find(ServerPlayer player, AutomobileEntity car, BlockPos lectern, Vec3 fallback) {
        var level = player.level();
        if (car.level() != level) return Optional.empty();
        var parts = car.garageComponents();
        if (parts == null || !parts.complete()) return Optional.empty();
        var frame = parts.frame().value();
        var state = level.getBlockState(lectern);
        // A lectern block without a FACING property is treated as facing north.
        var front = state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        for (var side : List.of(front, front.getClockWise(), front.getCounterClockWise(), front.getOpposite())) {
            for (int distance : new int[] {4, 5, 6}) {
                var target = lectern.relative(side, distance);
                // Centres the candidate on its block horizontally; y starts at the block's floor.
                var pos = new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
                float yaw = side.toYRot();
                // The lift is computed from the unlifted frame box; a non-finite lift means no
                // usable ground, so the candidate is skipped.
                double lift = GaragePlacementPolicy.liftForGround(target.getY(), bounds(frame, pos, yaw).minY);
                if (!Double.isFinite(lift)) continue;
                pos = pos.add(0, lift, 0);
                // At distance 6 the horizontal part alone is already 36 from the lectern centre,
                // so such a candidate passes only when its vertical offset from the centre is
                // exactly 0.5.
                if (pos.distanceToSqr(Vec3.atCenterOf(lectern)) > 36.0) continue;
                // The 0.05 horizontal margin keeps the car off adjacent walls.
                var bounds = bounds(frame, pos, yaw).inflate(0.05, 0, 0.05);
                // The last test moves the box 0.2 down and requires a collision there, so the car
                // must rest on something rather than float.
                if (!loaded(level, bounds)
                        || !level.getWorldBorder().isWithinBounds(bounds)
                        || !permitted(level, player, bounds)
                        || occupied(level, car, player, bounds)
                        || !level.noCollision(car, bounds)
                        || level.noCollision(car, bounds.move(0, -.2, 0))) {
                    continue;
                }

                // Player spots are tried in order: the caller's fallback, on top of the lectern,
                // then beside the car to its right, left, behind and in front relative to the
                // side.
                var targets = new ArrayList<Vec3>();
                targets.add(fallback);
                targets.add(Vec3.atBottomCenterOf(lectern.above()));
                // Half the larger horizontal extent plus 0.8 clears the car, e.g. a 3 by 2 box
                // gives 1.5 + 0.8 = 2.3 from the car's centre. These spots use the unlifted block
                // y.
                double offset = Math.max(bounds.getXsize(), bounds.getZsize()) / 2 + 0.8;
                for (var exit : List.of(side.getClockWise(), side.getCounterClockWise(), side.getOpposite(), side)) {
                    targets.add(new Vec3(pos.x + exit.getStepX() * offset, target.getY(), pos.z + exit.getStepZ() * offset));
                }
                for (var exit : targets) {
                    if (!withinServiceRange(Vec3.atCenterOf(lectern), pos, exit)) continue;
                    // The standing box must miss the car, be loaded, permitted and free, and rest
                    // on ground the same way the car must.
                    var box = player.getDimensions(Pose.STANDING).makeBoundingBox(exit);
                    if (!box.intersects(bounds)
                            && loaded(level, box)
                            && level.getWorldBorder().isWithinBounds(box)
                            && permitted(level, player, box)
                            && !occupied(level, car, player, box)
                            && level.noCollision(player, box)
                            && !level.noCollision(player, box.move(0, -.2, 0))) {
                        return Optional.of(new Placement(pos, yaw, exit));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Places a car that does not exist yet, so the player stays where they are and null is used
     * wherever find passes the car.
     */
    public static Optional<Placement> findDeployment(ServerPlayer player, GarageService.Components parts, BlockPos lectern) {
        var level = player.level();
        if (parts == null || !parts.complete()) return Optional.empty();
        var frame = parts.frame().value();
        var state = level.getBlockState(lectern);
        var front = state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        for (var side : List.of(front, front.getClockWise(), front.getCounterClockWise(), front.getOpposite())) {
            for (int distance : new int[] {4, 5, 6}) {
                var target = lectern.relative(side, distance);
                float yaw = side.toYRot();
                var pos = new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
                double lift = GaragePlacementPolicy.liftForGround(target.getY(), bounds(frame, pos, yaw).minY);
                if (!Double.isFinite(lift)) continue;
                pos = pos.add(0, lift, 0);
                // Checked before the box is built, using the player's current position instead of
                // a chosen exit.
                if (!withinServiceRange(Vec3.atCenterOf(lectern), pos, player.position())) continue;
                var bounds = bounds(frame, pos, yaw).inflate(0.05, 0, 0.05);
                if (loaded(level, bounds)
                        && level.getWorldBorder().isWithinBounds(bounds)
                        && permitted(level, player, bounds)
                        && !bounds.intersects(player.getBoundingBox())
                        && !occupied(level, null, player, bounds)
                        && level.noCollision(null, bounds)
                        && !level.noCollision(null, bounds.move(0, -.2, 0))) {
                    return Optional.of(new Placement(pos, yaw, player.position()));
                }
            }
        }
        return Optional.empty();
    }

    public static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /**
     * Entities counted as blocking exclude the owner, the player, dead entities, spectators and
     * the owner's own hitbox entities; any other automobile always blocks, and anything else
     * blocks if collidable with the owner (or the player when there is none), pickable or
     * pushable.
     */
    private static boolean occupied(ServerLevel level, AutomobileEntity owner, ServerPlayer player, AABB bounds) {
        return !level.getEntities(owner, bounds, entity -> {
            if (entity == player || !entity.isAlive() || entity.isSpectator()) return false;
            if (entity instanceof HitboxEntity hitbox && hitbox.automobile() == owner) return false;
            // Other automobiles always block the spot.
            if (entity instanceof AutomobileEntity) return true;
            return entity.canBeCollidedWith(owner == null ? player : owner)
                    || entity.isPickable() || entity.isPushable();
        }).isEmpty();
    }

    /**
     * Squared distances: car within 6 blocks of the lectern, player within 8 of both the lectern
     * and the car.
     */
    public static boolean withinServiceRange(Vec3 lectern, Vec3 car, Vec3 player) {
        return finite(lectern) && finite(car) && finite(player)
                && car.distanceToSqr(lectern) <= 36.0
                && player.distanceToSqr(lectern) <= 64.0
                && player.distanceToSqr(car) <= 64.0;
    }

    /**
     * Rechecks a car where it stands: loaded area, free box and ground below, with no border or
     * permission test. False outside a server level or without garage components.
     */
    public static boolean supported(AutomobileEntity car) {
        if (!(car.level() instanceof ServerLevel level) || car.garageComponents() == null) return false;
        var bounds = bounds(car.getFrame(), car.position(), car.getYRot()).inflate(0.05, 0, 0.05);
        return loaded(level, bounds)
                && level.noCollision(car, bounds)
                && !level.noCollision(car, bounds.move(0, -.2, 0));
    }

    /**
     * Same check for a proposed deployment, rejecting incomplete parts and non-finite position or
     * yaw first.
     */
    public static boolean supported(
            ServerLevel level, GarageService.Components parts, Vec3 pos, float yaw) {
        if (parts == null || !parts.complete() || !finite(pos) || !Float.isFinite(yaw)) return false;
        var bounds = bounds(parts.frame().value(), pos, yaw).inflate(0.05, 0, 0.05);
        return loaded(level, bounds)
                && level.getWorldBorder().isWithinBounds(bounds)
                && level.noCollision(null, bounds)
                && !level.noCollision(null, bounds.move(0, -.2, 0));
    }

    public static boolean loaded(ServerLevel level, AABB bounds) {
        if (!bounded(bounds)) return false;
        // The lower corner reaches one block below the box so the 0.2 ground probe reads loaded
        // blocks.
        if (!level.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY - 1.0, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) return false;
        // Shifting right by 4 gives chunk coordinates and rounds toward negative infinity, e.g.
        // block -1 maps to chunk -1 and block 17 to chunk 1.
        for (int x = (int) Math.floor(bounds.minX) >> 4; x <= (int) Math.floor(bounds.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(bounds.minZ) >> 4; z <= (int) Math.floor(bounds.maxZ) >> 4; z++) {
                if (!level.areEntitiesLoaded(ChunkPos.pack(x, z))) return false;
            }
        }
        return true;
    }

    /**
     * Requires finite corners and each side above 0 and at most 16, which caps the loops in loaded
     * and permitted.
     */
    static boolean bounded(AABB bounds) {
        return finite(new Vec3(bounds.minX, bounds.minY, bounds.minZ))
                && finite(new Vec3(bounds.maxX, bounds.maxY, bounds.maxZ))
                && bounds.getXsize() > 0 && bounds.getYsize() > 0 && bounds.getZsize() > 0
                && bounds.getXsize() <= 16 && bounds.getYsize() <= 16 && bounds.getZsize() <= 16;
    }

    /**
     * Asks mayInteract for every block cell the box touches, inclusive of the cells holding the
     * max corner.
     */
    private static boolean permitted(ServerLevel level, ServerPlayer player, AABB bounds) {
        for (int x = (int) Math.floor(bounds.minX); x <= (int) Math.floor(bounds.maxX); x++) {
            for (int y = (int) Math.floor(bounds.minY); y <= (int) Math.floor(bounds.maxY); y++) {
                for (int z = (int) Math.floor(bounds.minZ); z <= (int) Math.floor(bounds.maxZ); z++) {
                    if (!level.mayInteract(player, new BlockPos(x, y, z))) return false;
                }
            }
        }
        return true;
    }

    /**
     * Unions the frame's base box at pos with one box per hitbox, each hitbox origin rotated by
     * yaw about pos; a frame without hitboxes uses the default one. For yaw 90 the angle is -90°,
     * cos 0 and sin -1, so origin (0, 0, 1) lands at pos.x - 1, pos.z.
     */
    private static AABB bounds(AutomobileFrame frame, Vec3 pos, float yaw) {
        var result = frame.makeBounds().makeBoundingBox(pos);
        double angle = java.lang.Math.toRadians(-yaw);
        double cos = java.lang.Math.cos(angle);
        double sin = java.lang.Math.sin(angle);
        for (var hitbox : frame.hitboxes().isEmpty() ? List.of(AutomobileFrame.Hitbox.DEFAULT) : frame.hitboxes()) {
            var o = hitbox.origin();
            double x = pos.x + o.x * cos + o.z * sin;
            double y = pos.y + o.y;
            double z = pos.z + o.z * cos - o.x * sin;
            // Each hitbox is a square column width wide, centred vertically on its origin.
            double radius = hitbox.width() / 2f;
            result = result.minmax(new AABB(x - radius, y - hitbox.height() / 2f, z - radius,
                    x + radius, y + hitbox.height() / 2f, z + radius));
        }
        return result;
    }
}
