/*
 * Decodes and handles client requests that change a vehicle's ownership, keys, lock, feedback
 * sound, driving mode and whole settings profile, then reports each outcome back to the player.
 * Every receiver decodes first and drops malformed bytes without a reply. It then queues the real
 * work onto the server thread, and there the shared rate limit, the entity lookup and the
 * distance, driver and permission checks run before any state changes. apply turns an access
 * Request into a new VehicleAccessState and commits it only if it differs. feedback sends both an
 * action-bar message and a result packet.
 */
package io.github.sylavo.automobility.util.network;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.access.VehicleAccessState;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingModeSupport;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.platform.Platform;
import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class VehicleAccessPackets {
    /**
     * One limiter serves all three receivers in this class, so driving-mode, access and profile
     * packets count against the same budget: 4 per tick, 16 per 20 ticks, and an entry is
     * forgotten after 1200 idle ticks.
     */
    private static final PlayerPacketRateLimiter LIMIT = new PlayerPacketRateLimiter(4, 16, 20L, 1_200L);

    public enum Action { CLAIM, RELEASE, LOCK, PUBLIC_DRIVE, PUBLIC_CONFIGURE, SHARED_CONFIGURE, ADD_KEY, REMOVE_KEY, FEEDBACK }
    public record Request(int entity, Action action, int value, String target) {}

    private VehicleAccessPackets() {}

    public static Request decode(FriendlyByteBuf buf) {
        // The smallest access packet is 7 bytes: a 4-byte entity id, two single bytes, and a
        // string with at least a one-byte length prefix. The upper bound stops oversized buffers
        // before any parsing.
        if (buf.readableBytes() < 7 || buf.readableBytes() > 128) throw new IllegalArgumentException("Access packet size");
        int entity = buf.readInt();
        int id = buf.readUnsignedByte();
        int value = buf.readUnsignedByte();
        // The target is read with a 36-character limit, which is the length of a UUID in text
        // form. Bytes left over after it make the packet invalid.
        String target = buf.readUtf(36);
        if (buf.isReadable() || id >= Action.values().length) throw new IllegalArgumentException("Invalid access packet");
        Action action = Action.values()[id];
        // Example rules: FEEDBACK accepts values 0 to 3, while LOCK and the public or shared
        // toggles accept only 0 or 1. CLAIM, RELEASE and both key actions must send 0. Only
        // ADD_KEY and REMOVE_KEY may carry a target, and for them it must not be blank.
        if (value > (action == Action.FEEDBACK ? 3 : 1)
            || ((action == Action.CLAIM || action == Action.RELEASE || action == Action.ADD_KEY || action == Action.REMOVE_KEY) && value != 0)
            || (action != Action.ADD_KEY && action != Action.REMOVE_KEY && !target.isEmpty())
            || ((action == Action.ADD_KEY || action == Action.REMOVE_KEY) && target.isBlank())) {
            throw new IllegalArgumentException("Invalid access operation");
        }
        return new Request(entity, action, value, target);
    }

    public static void init() {
        CommonPackets.registerReceiver(Automobility.rl("set_vehicle_driving_mode"), (server, player, buf) -> {
            DrivingModeRequest request;
            // Decoding runs before server.execute so malformed packets are discarded without
            // queuing work. The request object is then captured into the task.
            try { request = decodeDrivingMode(buf); } catch (RuntimeException ignored) { return; }
            server.execute(() -> {
                // The tick count is read on the server thread, so every receiver sees the same
                // clock as the limiter. Rate-limited packets get no feedback at all.
                if (!LIMIT.tryAcquire(player.getUUID(), server.getTickCount())) return;
                Entity found = player.level().getEntity(request.entity());
                // The mode changes only if the player is alive and within reach of the car, is
                // driving it, may configure it, and the support class allows this mode for this
                // car. Any other case replies "denied".
                if (found instanceof AutomobileEntity car && near(player, car)
                    && car.isDriving(player) && car.getVehicleAccess().mayConfigure(player.getUUID())
                    && (VehicleDrivingModeSupport.capabilities() & 1) != 0
                    && VehicleDrivingModeSupport.mayChange(car, request.mode())) {
                    car.setVehicleDrivingMode(request.mode());
                    feedback(player, request.entity(), "updated");
                } else feedback(player, request.entity(), "denied");
            });
        });
        CommonPackets.registerReceiver(Automobility.rl("vehicle_access"), (server, player, buf) -> {
            Request request;
            try { request = decode(buf); } catch (RuntimeException ignored) { return; }
            server.execute(() -> {
                if (!LIMIT.tryAcquire(player.getUUID(), server.getTickCount())) return;
                Entity found = player.level().getEntity(request.entity());
                if (found instanceof AutomobileEntity car) apply(server, player, car, request);
            });
        });
        CommonPackets.registerReceiver(Automobility.rl("apply_vehicle_profile"), (server, player, buf) -> {
            ProfileRequest request;
            try { request = decodeProfile(buf); } catch (RuntimeException ignored) { return; }
            int entity = request.entity();
            server.execute(() -> {
                if (!LIMIT.tryAcquire(player.getUUID(), server.getTickCount())) return;
                Entity found = player.level().getEntity(entity);
                if (found instanceof AutomobileEntity car && near(player, car)
                    && car.isDriving(player) && car.getVehicleAccess().mayConfigure(player.getUUID())) {
                    // Validate the complete authority boundary before any observable side effect
                    // is committed.
                    if (request.drivingMode() != null && !VehicleDrivingModeSupport.mayChange(car, request.drivingMode())) {
                        feedback(player, entity, "denied");
                        return;
                    }
                    // Settings apply in the order engine, lights, feedback, signals, driving mode,
                    // and "profile_applied" is sent only after all of them.
                    car.setVehicleEngineSettings(new VehicleEngineSettings(
                        request.automaticStart(), request.idleSeconds(), request.lightsWithEngine()));
                    car.requestVehicleLightMode(request.lights());
                    car.setVehicleAccess(car.getVehicleAccess().withFeedback(request.feedback()));
                    car.setVehicleSignalAutoCancelEnabled(request.signalAutoCancel());
                    car.setVehicleComfortSignalsEnabled(request.comfortSignals());
                    car.setVehicleLockSignalConfirmationEnabled(request.lockSignalConfirmation());
                    if (request.drivingMode() != null) car.setVehicleDrivingMode(request.drivingMode());
                    feedback(player, entity, "profile_applied");
                } else feedback(player, entity, "denied");
            });
        });
    }

    public record ProfileRequest(int entity, boolean automaticStart, int idleSeconds,
                                 boolean lightsWithEngine, VehicleLightMode lights,
                                 VehicleAccessState.Feedback feedback, boolean signalAutoCancel,
                                 boolean comfortSignals, boolean lockSignalConfirmation,
                                 VehicleDrivingMode drivingMode) {
        /**
         * Whatever the caller passes, the compact constructor stores feedback in its withoutHorn()
         * form and sets lockSignalConfirmation to false. requireNonNull rejects a missing feedback
         * value before that.
         */
        public ProfileRequest {
            feedback = Objects.requireNonNull(feedback).withoutHorn();
            lockSignalConfirmation = false;
        }

        /**
         * This shorter form leaves drivingMode null, which the profile handler reads as "keep the
         * current mode".
         */
        public ProfileRequest(int entity, boolean automaticStart, int idleSeconds,
                              boolean lightsWithEngine, VehicleLightMode lights,
                              VehicleAccessState.Feedback feedback, boolean signalAutoCancel,
                              boolean comfortSignals, boolean lockSignalConfirmation) {
            this(entity, automaticStart, idleSeconds, lightsWithEngine, lights, feedback,
                signalAutoCancel, comfortSignals, lockSignalConfirmation, null);
        }

        /**
         * This form fills comfortSignals with true and lockSignalConfirmation with false.
         */
        public ProfileRequest(int entity, boolean automaticStart, int idleSeconds,
                              boolean lightsWithEngine, VehicleLightMode lights,
                              VehicleAccessState.Feedback feedback, boolean signalAutoCancel) {
            this(entity, automaticStart, idleSeconds, lightsWithEngine, lights, feedback,
                signalAutoCancel, true, false);
        }
    }

    public record DrivingModeRequest(int entity, VehicleDrivingMode mode) {}

    public static DrivingModeRequest decodeDrivingMode(FriendlyByteBuf buf) {
        // Exactly 5 bytes are allowed: a 4-byte entity id followed by one mode byte.
        if (buf.readableBytes() != 5) throw new IllegalArgumentException("Driving mode packet size");
        int entity = buf.readInt();
        int mode = buf.readUnsignedByte();
        if (!VehicleDrivingMode.isValidId(mode)) throw new IllegalArgumentException("Invalid driving mode");
        return new DrivingModeRequest(entity, VehicleDrivingMode.fromId(mode));
    }

    public static ProfileRequest decodeProfile(FriendlyByteBuf buf) {
        int bytes = buf.readableBytes();
        // Four layouts are accepted. A 12-byte profile holds the entity id, automatic start, the
        // 4-byte idle delay, lights-with-engine, light mode and sound. 13 bytes add signal
        // auto-cancel, 15 add comfort signals and lock-flash, and 16 add a driving mode.
        if (bytes != 12 && bytes != 13 && bytes != 15 && bytes != 16) {
            throw new IllegalArgumentException("Profile packet size");
        }
        int entity = buf.readInt(), automatic = buf.readUnsignedByte(), idle = buf.readInt();
        int linked = buf.readUnsignedByte(), lights = buf.readUnsignedByte(), sound = buf.readUnsignedByte();
        // Fields missing from a shorter layout default to cancel on, comfort on and lock-flash
        // off. driving stays -1, so fromId is never called with it and drivingMode ends up null.
        int cancel = bytes >= 13 ? buf.readUnsignedByte() : 1;
        int comfort = bytes >= 15 ? buf.readUnsignedByte() : 1;
        int lockFlash = bytes >= 15 ? buf.readUnsignedByte() : 0;
        int driving = bytes == 16 ? buf.readUnsignedByte() : -1;
        if (automatic > 1 || linked > 1 || cancel > 1 || comfort > 1 || lockFlash > 1
            || !VehicleEngineSettings.validDelay(idle)
            || !VehicleLightMode.isValidId(lights) || sound > 3
            || bytes == 16 && !VehicleDrivingMode.isValidId(driving)) {
            throw new IllegalArgumentException("Invalid profile settings");
        }
        return new ProfileRequest(entity, automatic == 1, idle, linked == 1,
            VehicleLightMode.fromId(lights), VehicleAccessState.Feedback.byId(sound),
            cancel == 1,
            comfort == 1, lockFlash == 1,
            bytes == 16 ? VehicleDrivingMode.fromId(driving) : null);
    }

    public static boolean near(ServerPlayer player, AutomobileEntity car) {
        // A squared distance of at most 64 means the player is within 8 blocks and in the same
        // level. Dead players and removed cars always fail.
        return player.isAlive() && !car.isRemoved() && player.level() == car.level() && player.distanceToSqr(car) <= 64.0D;
    }

    /**
     * Returns true when the request succeeds or changes nothing. It returns false on denial, on an
     * invalid target, or when a lock change cannot play its feedback. Only the success path with a
     * real change commits state.
     */
    public static boolean apply(MinecraftServer server, ServerPlayer player, AutomobileEntity car, Request request) {
        if (!near(player, car)) return false;
        VehicleAccessState state = car.getVehicleAccess();
        UUID id = player.getUUID();
        VehicleAccessState next = state;
        boolean flag = request.value() == 1;
        try {
            switch (request.action()) {
                case CLAIM -> {
                    // A car can be claimed only while it has no owner. If anyone is riding, the
                    // claimant must be the first passenger.
                    if (state.owner() != null || (!car.getPassengers().isEmpty() && car.getFirstPassenger() != player)) {
                        return denied(player, car);
                    }
                    next = state.claim(id);
                }
                case RELEASE -> {
                    if (!state.isOwner(id) || state.locked() || !car.getPassengers().isEmpty()) return denied(player, car);
                    // Releasing needs the owner, an unlocked car and no passengers, and it
                    // replaces the whole state with DEFAULT instead of only clearing the owner.
                    next = VehicleAccessState.DEFAULT;
                }
                case LOCK -> {
                    // Locking needs an owner to exist, and it is allowed for any key holder, not
                    // only the owner.
                    if (state.owner() == null || !state.hasKey(id)) return denied(player, car);
                    next = state.withLocked(flag);
                }
                case PUBLIC_DRIVE -> {
                    if (!state.isOwner(id)) return denied(player, car);
                    next = state.withPublicDrive(flag);
                }
                case PUBLIC_CONFIGURE -> {
                    // Public configuration can only be turned on while public driving is already
                    // on. Turning it off is always allowed for the owner.
                    if (!state.isOwner(id) || (flag && !state.publicDrive())) return denied(player, car);
                    next = state.withPublicConfigure(flag);
                }
                case SHARED_CONFIGURE -> {
                    if (!state.isOwner(id)) return denied(player, car);
                    next = state.withSharedConfigure(flag);
                }
                case ADD_KEY -> {
                    if (!state.isOwner(id)) return denied(player, car);
                    UUID target;
                    String name = request.target();
                    // The target first matches an online player by name, ignoring case, and the
                    // stored name takes that player's exact spelling. Otherwise the text must
                    // parse as a UUID, and the UUID string becomes the name.
                    Optional<ServerPlayer> online = server.getPlayerList().getPlayers()
                        .stream().filter(p -> p.getName().getString().equalsIgnoreCase(request.target()))
                        .findFirst();
                    if (online.isPresent()) {
                        target = online.get().getUUID();
                        name = online.get().getName().getString();
                    } else {
                        target = UUID.fromString(request.target());
                        name = target.toString();
                    }
                    next = state.addKey(target, name);
                }
                case REMOVE_KEY -> {
                    if (!state.isOwner(id)) return denied(player, car);
                    next = state.removeKey(UUID.fromString(request.target()));
                }
                case FEEDBACK -> {
                    if (!state.mayConfigure(id)) return denied(player, car);
                    next = state.withFeedback(VehicleAccessState.Feedback.byId(request.value()));
                }
            }
        } catch (RuntimeException error) {
            feedback(player, car.getId(), "invalid_target");
            return false;
        }
        // A request that leaves the state unchanged counts as success but sends no feedback and
        // writes nothing.
        if (next.equals(state)) return true;
        // When the car cannot play lock feedback, a lock change is dropped before
        // setVehicleAccess, so nothing changes and the player gets no message.
        if (next.locked() != state.locked() && !car.mayPlayLockFeedback()) return false;
        car.setVehicleAccess(next);
        // The lock confirmation runs after the new state is stored. The feedback key then says
        // "locked" or "unlocked" for a lock change and "updated" for anything else.
        if (next.locked() != state.locked()) car.confirmVehicleLock(next.locked());
        feedback(player, car.getId(), next.locked() != state.locked()
            ? (next.locked() ? "locked" : "unlocked") : "updated");
        return true;
    }

    private static boolean denied(ServerPlayer player, AutomobileEntity car) {
        feedback(player, car.getId(), "denied");
        return false;
    }

    private static void feedback(ServerPlayer player, int entity, String key) {
        // The true flag shows the translated text in the action bar rather than in chat. The
        // packet repeats the entity id and the key, with the key limited to 32 characters.
        player.sendSystemMessage(Component.translatable("vehicle.automobility.access." + key), true);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(entity);
        buf.writeUtf(key, 32);
        Platform.get().serverSendPacket(
            player, Automobility.rl("vehicle_action_result"), buf);
    }
}
