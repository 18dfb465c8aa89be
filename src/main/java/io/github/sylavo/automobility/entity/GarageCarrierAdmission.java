/*
 * Validates each journal entry's before and after carrier images against its request and keeps,
 * per vehicle, the latest entry plus the carrier it resolved to once finalized. Later admission
 * checks compare a live entity's dimension and marker against that resolved carrier. Vehicles
 * never observed accept only generation-zero markers. A per-vehicle fence from hold, or an
 * unfinalized entry, makes a vehicle pending, and pending vehicles are blocked. For tracked
 * vehicles, only one entity (compared by identity) can hold admission, from admit until unload.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

/**
 * Tracks Garage journal state per vehicle and decides which live carrier entities
 * are admitted, blocked or fenced while a transfer is unresolved.
 */
public final class GarageCarrierAdmission {
    /** Carrier descriptor decoded from one side of a journal image. */
    public record Carrier(UUID vehicle, String dimension, boolean active, GarageCarrierMarker marker) {
        /**
         * The dimension must parse as an Identifier that prints back as the same text, so
         * non-canonical spellings are rejected. The active flag must agree with the marker kind,
         * so an active carrier always holds an ACTIVE marker.
         */
        public Carrier {
            Objects.requireNonNull(vehicle); Objects.requireNonNull(marker);
            var id = dimension == null ? null : Identifier.tryParse(dimension);
            if (id == null || !id.toString().equals(dimension) || active != (marker.kind() == GarageCarrierMarker.Kind.ACTIVE)) {
                throw new IllegalArgumentException("Invalid carrier descriptor");
            }
        }

        /**
         * The marker's write adds no marker key for generation zero, so a legacy carrier's image
         * has only the four plain fields.
         */
        public CompoundTag image() {
            var root = new CompoundTag();
            root.putInt("carrierSchema", 1); root.putString("vehicle", this.vehicle.toString()); root.putString("dimension", this.dimension);
            root.putBoolean("active", this.active); this.marker.write(root); return root;
        }

        /**
         * Any RuntimeException thrown while decoding, including a failed constructor check or a
         * rejected marker, is rethrown as IOException, so callers see one failure type.
         */
        static Carrier read(CompoundTag root) throws IOException {
            try {
                // Tag types are checked before the lenient getters run, so a wrong type cannot
                // fall back to a default. The active field must equal the byte tag for true or for
                // false.
                if (!(root.get("carrierSchema") instanceof IntTag) || root.getIntOr("carrierSchema", 0) != 1
                        || !(root.get("vehicle") instanceof StringTag) || !(root.get("dimension") instanceof StringTag)
                        || (!ByteTag.valueOf(true).equals(root.get("active")) && !ByteTag.valueOf(false).equals(root.get("active")))) {
                    throw new IOException("Malformed Garage carrier descriptor");
                }
                // UUID.toString prints lowercase hyphenated text, so text in any other form fails
                // the round-trip comparison.
                var vehicleText = root.getStringOr("vehicle", ""); var vehicle = UUID.fromString(vehicleText);
                if (!vehicle.toString().equals(vehicleText)) throw new IOException("Noncanonical carrier UUID");
                boolean active = root.getBooleanOr("active", false);
                // The marker is read from the same compound as the descriptor, and a missing
                // marker key yields the legacy marker of the matching kind. A malformed marker
                // gives an empty Optional, and orElseThrow then fails.
                var marker = active ? GarageCarrierMarker.read(root) : GarageCarrierMarker.readStored(root);
                return new Carrier(vehicle, root.getStringOr("dimension", ""), active, marker.orElseThrow());
            } catch (RuntimeException e) { throw new IOException("Invalid Garage carrier descriptor", e); }
        }
    }

    /**
     * resolved stays null until the journal entry is finalized.
     */
    private record State(GarageTransferJournal.Entry journal, Carrier resolved) {}
    private final Map<UUID, State> states = new HashMap<>();
    /**
     * Holds the one entity object admitted per tracked vehicle, compared by reference.
     */
    private final Map<UUID, Object> admitted = new HashMap<>();
    /**
     * In-memory fences, vehicle to token, placed by hold and removed by release.
     */
    private final Map<UUID, UUID> volatileFences = new HashMap<>();

    /** Checks a journal entry against its carrier images and records the resolved carrier. */
    public void observe(GarageTransferJournal.Entry entry) throws IOException {
        // Re-observing an entry identical to the stored one skips the transition check, so
        // repeated observation does not fail.
        var vehicle = entry.request().vehicle(); var old = this.states.get(vehicle);
        if (old != null && (!old.journal().request().transaction().equals(entry.request().transaction()) || !old.journal().equals(entry))) {
            GarageTransferJournal.validateTransition(old.journal(), entry);
        }
        // Every check below uses the images carried inside the entry, not live entities.
        var before = Carrier.read(entry.before()); var after = Carrier.read(entry.after());
        // The request generation must be newer than the before marker and equal to the after
        // marker. For example, request generation 3 accepts a before marker of 0–2 and requires an
        // after marker of 3 carrying the request's transaction.
        if (!vehicle.equals(before.vehicle()) || !vehicle.equals(after.vehicle())
                || !entry.request().dimension().equals(before.dimension()) || !entry.request().dimension().equals(after.dimension())
                || before.marker().generation() >= entry.request().generation()
                || after.marker().generation() != entry.request().generation()
                || !entry.request().transaction().equals(after.marker().transaction())) {
            throw new IOException("Carrier identity or generation differs from Garage intent");
        }
        // A new transaction is accepted only if the previous one was finalized and its resolved
        // carrier equals this entry's before image, so carrier history forms an unbroken chain.
        if (old != null && !old.journal().request().transaction().equals(entry.request().transaction())
                && (old.resolved() == null || !old.resolved().equals(before))) {
            throw new IOException("New Garage intent does not continue the resolved carrier");
        }
        // Four operations are accepted, and any other operation is rejected here.
        switch (entry.request().operation()) {
            case STORE -> { if (!before.active() || after.active()) throw new IOException("STORE must change ACTIVE to STORED"); }
            case DEPLOY -> { if (before.active() || !after.active()) throw new IOException("DEPLOY must change STORED to ACTIVE"); }
            case STORED_TUNE -> {
                if (before.active() || after.active() || !entry.request().beforeEngine().equals(entry.request().afterEngine())) {
                    throw new IOException("Stored wheel tuning must preserve the inactive carrier and engine");
                }
                GarageInventoryExchange.validate(entry.request(), entry.before(), entry.after());
            }
            case ENGINE_SWAP -> {
                if (before.active() != after.active()) throw new IOException("Engine swap must preserve carrier kind");
                GarageInventoryExchange.validate(entry.request(), entry.before(), entry.after());
                // For an engine swap, the marker inside the nested entity compound must match the
                // descriptor's marker, so the raw entity data cannot disagree with the descriptor.
                var beforeEntity = entry.before().getCompound("entity").orElseThrow();
                var afterEntity = entry.after().getCompound("entity").orElseThrow();
                var beforeMarker = before.active() ? GarageCarrierMarker.read(beforeEntity) : GarageCarrierMarker.readStored(beforeEntity);
                var afterMarker = after.active() ? GarageCarrierMarker.read(afterEntity) : GarageCarrierMarker.readStored(afterEntity);
                if (!Objects.equals(before.marker(), beforeMarker.orElse(null)) || !Objects.equals(after.marker(), afterMarker.orElse(null))) throw new IOException("Engine raw/descriptor markers differ");
            }
            default -> throw new IOException("Carrier admission operation not qualified");
        }
        Carrier resolved = null;
        if (entry.finalized()) {
            // COMMIT resolves to the after image, and any other decision resolves to the before
            // image.
            resolved = Carrier.read(entry.decision() == GarageTransferParticipant.Decision.COMMIT ? entry.after() : entry.before());
            if (!vehicle.equals(resolved.vehicle())) throw new IOException("Resolved carrier UUID differs from journal");
            // A rolled-back carrier can keep any generation up to the request's own. A committed
            // one must carry exactly the request generation and transaction.
            if (!entry.request().dimension().equals(resolved.dimension()) || resolved.marker().generation() > entry.request().generation()
                    || (entry.decision() == GarageTransferParticipant.Decision.COMMIT
                            && (resolved.marker().generation() != entry.request().generation() || !entry.request().transaction().equals(resolved.marker().transaction())))) {
                throw new IOException("Resolved carrier generation/dimension differs from decision");
            }
        }
        // Admission survives only when the vehicle resolves to an active carrier. An unresolved or
        // stored outcome drops the admitted entity.
        this.states.put(vehicle, new State(entry, resolved)); if (resolved == null || !resolved.active()) this.admitted.remove(vehicle);
    }

    /**
     * Returns false while the vehicle is pending. An untracked vehicle matches only the legacy
     * marker of the given kind, and its dimension is not compared.
     */
    public boolean resolvedMatches(UUID vehicle, String dimension, GarageCarrierMarker marker, boolean active) {
        if (marker == null || this.pending(vehicle)) return false;
        var state = this.states.get(vehicle);
        if (state == null) return marker.equals(active ? GarageCarrierMarker.LEGACY : GarageCarrierMarker.LEGACY_STORED);
        var resolved = state.resolved();
        return resolved != null && resolved.active() == active && resolved.dimension().equals(dimension) && resolved.marker().equals(marker);
    }

    /**
     * Untracked vehicles are not blocked. Tracked ones are blocked unless they resolved to an
     * active carrier that has an admitted entity.
     */
    public boolean blocked(UUID vehicle) {
        if (this.pending(vehicle)) return true;
        var state = this.states.get(vehicle);
        return state != null && (state.resolved() == null || !state.resolved().active() || !this.admitted.containsKey(vehicle));
    }

    public boolean tracked(UUID vehicle) { return this.states.containsKey(vehicle) || this.volatileFences.containsKey(vehicle); }
    /**
     * Pending means either a fence is held or the latest journal entry is not finalized.
     */
    public boolean pending(UUID vehicle) { var s = this.states.get(vehicle); return this.volatileFences.containsKey(vehicle) || (s != null && !s.journal().finalized()); }
    /** Places a volatile fence for the token unless an unfinished entry of another transaction or another fence exists. */
    public boolean hold(UUID vehicle, UUID token) {
        var state = this.states.get(vehicle);
        // An unfinalized entry blocks fences from every token except its own transaction id.
        if (state != null && !state.journal().finalized() && !state.journal().request().transaction().equals(token)) return false;
        // putIfAbsent keeps an existing fence, so holding again with the same token succeeds,
        // while a different token fails.
        var old = this.volatileFences.putIfAbsent(vehicle, token); return old == null || old.equals(token);
    }
    /**
     * Removes the fence only if it still carries this token.
     */
    public void release(UUID vehicle, UUID token) { this.volatileFences.remove(vehicle, token); }
    public boolean allowsRaw(UUID vehicle, String dimension, GarageCarrierMarker marker) {
        // Same rule as resolvedMatches, but for the active kind only.
        if (marker == null || pending(vehicle)) return false; var s = this.states.get(vehicle); if (s == null) return marker.equals(GarageCarrierMarker.LEGACY);
        var r = s.resolved(); return r != null && r.active() && r.dimension().equals(dimension) && r.marker().equals(marker);
    }
    public boolean admit(Object entity, UUID vehicle, String dimension, GarageCarrierMarker marker) {
        if (entity == null || !allowsRaw(vehicle, dimension, marker)) return false;
        // Untracked vehicles are allowed without recording an entity. For a tracked vehicle, the
        // first entity claims the slot, and a different entity is refused until unload frees it.
        if (!this.states.containsKey(vehicle)) return true; var old = this.admitted.putIfAbsent(vehicle, entity); return old == null || old == entity;
    }
    public boolean blocked(Object entity, UUID vehicle, String dimension, GarageCarrierMarker marker) {
        if (entity == null || !allowsRaw(vehicle, dimension, marker)) return true;
        // Blocks any entity failing the raw check, and for tracked vehicles blocks every entity
        // except the admitted one.
        return this.states.containsKey(vehicle) && this.admitted.get(vehicle) != entity;
    }
    /**
     * Removes the entry only when this exact entity holds it, so unloading a stale duplicate
     * leaves the admitted one in place.
     */
    public void unload(Object entity, UUID vehicle) { this.admitted.remove(vehicle, entity); }
}
