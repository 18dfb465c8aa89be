/*
 * Keeps a per-thread stack of Origin scopes opened around loading an entity chunk; each holds a
 * copy of the chunk's raw NBT and the automobiles bound while it is open. reject reads the raw tag
 * through GarageRawInput, keeps only automobile entries, and passes the UUID, the raw tag and the
 * innermost scope to GarageTransferRuntime.rejectIncoming. Scopes must close in reverse order of
 * opening, and a scope closed without complete() unloads every automobile bound to it.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.util.duck.GarageRawInput;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/** Fail-closed admission scope and exact protected raw-NBT retention helpers. */
public final class GarageWorldAdmission {
    private GarageWorldAdmission() {}
    /**
     * The stack is removed in close once it is empty, so an idle thread holds no deque.
     */
    private static final ThreadLocal<Deque<Origin>> ORIGINS = ThreadLocal.withInitial(ArrayDeque::new);

    /** An Error rather than an Exception, so ordinary Exception handlers do not catch it. */
    public static final class RetentionFailure extends Error {
        public RetentionFailure(Throwable cause) {
            super("Garage raw retention failed; original entity chunk is NOT SAVED", cause);
        }
    }

    public static final class Origin implements AutoCloseable {
        final Object storage; final ServerLevel level; final ChunkPos chunk; final CompoundTag original;
        final List<AutomobileEntity> bound = new ArrayList<>(); boolean success;
        /**
         * The constructor pushes the new scope; an absent raw tag is stored as an empty compound.
         */
        Origin(Object storage, ServerLevel level, ChunkPos chunk, Optional<CompoundTag> raw) {
            this.storage = storage; this.level = level; this.chunk = chunk;
            this.original = raw.map(CompoundTag::copy).orElseGet(CompoundTag::new); ORIGINS.get().push(this);
        }
        public void complete() { success = true; }
        /**
         * Only a RetentionFailure marks the chunk as failed and notifies the runtime; any other
         * error is ignored here.
         */
        public void failure(Throwable error) {
            if (error instanceof RetentionFailure) {
                GarageFailedOrigins.fail(storage, chunk.pack());
                GarageTransferRuntime.retentionFailed(level.getServer(), storage, error);
            }
        }
        @Override public void close() {
            // A scope closed out of order throws instead of popping another thread's or an outer
            // scope.
            if (ORIGINS.get().peek() != this) throw new IllegalStateException("Garage origin scope order");
            ORIGINS.get().pop(); if (!success) for (AutomobileEntity car : bound) GarageTransferRuntime.unload(car);
            if (ORIGINS.get().isEmpty()) ORIGINS.remove();
        }
    }

    public static Origin origin(Object storage, ServerLevel level, ChunkPos chunk, Optional<CompoundTag> raw) {
        return new Origin(storage, level, chunk, raw);
    }
    static Origin current() { return ORIGINS.get().peek(); }
    /**
     * An automobile bound while no scope is open is not tracked.
     */
    static void bound(AutomobileEntity car) { Origin scope = current(); if (scope != null) scope.bound.add(car); }
    public static CompoundTag raw(ValueInput input) {
        return input instanceof GarageRawInput raw ? raw.automobility$garageRawCopy() : null;
    }
    /**
     * Returns null both when the tag lacks "UUID" and when it does not parse as one.
     */
    static UUID uuid(CompoundTag raw) {
        Tag tag = raw.get("UUID");
        if (tag == null) {
            return null;
        }
        return UUIDUtil.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }
    public static boolean reject(ValueInput input, Level level) { return reject(input, level, false); }
    /**
     * Returns false for non-server levels, inputs without raw access, and non-automobile ids
     * unless explicitAutomobile is set; a missing or bad UUID on a tag with the garage carrier key
     * throws RetentionFailure.
     */
    public static boolean reject(ValueInput input, Level level, boolean explicitAutomobile) {
        if (!(level instanceof ServerLevel server)) return false;
        CompoundTag raw = raw(input); if (raw == null) return false;
        if (!explicitAutomobile && !"automobility:automobile".equals(raw.getStringOr("id", ""))) return false;
        UUID id = uuid(raw);
        if (id == null) {
            if (raw.contains("automobility:garage_carrier")) throw new RetentionFailure(new IOException("Protected incoming UUID is invalid"));
            return false;
        }
        return GarageTransferRuntime.rejectIncoming(server, id, raw, current());
    }
}
