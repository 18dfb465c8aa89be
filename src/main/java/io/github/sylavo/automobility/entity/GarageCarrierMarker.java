/*
 * Immutable marker recording an entity's carrier generation, transaction and kind, stored under a
 * single namespaced compound key. read decodes the marker strictly, turning any deviation into an
 * empty Optional, while readStored also requires the stored kind. write is the inverse, so reading
 * back what write produced yields the same marker, except that a legacy stored marker reads back
 * as LEGACY through read and as LEGACY_STORED only through readStored.
 */
package io.github.sylavo.automobility.entity;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;

/** Carrier state marker; generation zero is the legacy marker and has no transaction. */
public record GarageCarrierMarker(long generation, UUID transaction, Kind kind) {
    public static final String KEY = "automobility:garage_carrier";
    public enum Kind { ACTIVE, STORED }
    public static final GarageCarrierMarker LEGACY = new GarageCarrierMarker(0, null, Kind.ACTIVE);
    public static final GarageCarrierMarker LEGACY_STORED = new GarageCarrierMarker(0, null, Kind.STORED);
    /**
     * Generation zero must have a null transaction, and every positive generation must have one.
     */
    public GarageCarrierMarker {
        if (generation < 0 || kind == null || (generation == 0) != (transaction == null)) {
            throw new IllegalArgumentException("Invalid Garage carrier marker");
        }
    }

    /** Exact v1 decoder: strict primitive types and exact key set. */
    public static Optional<GarageCarrierMarker> read(CompoundTag root) {
        // A missing key yields the active legacy marker, whatever kind the caller expected.
        if (!root.contains(KEY)) return Optional.of(LEGACY);
        try {
            var marker = root.getCompound(KEY).orElseThrow();
            // Extra or missing keys, or a wrong tag type, make the marker invalid.
            if (!marker.keySet().equals(Set.of("version", "generation", "transaction", "kind")) || !(marker.get("version") instanceof IntTag)
                    || marker.getIntOr("version", 0) != 1 || !(marker.get("generation") instanceof LongTag)
                    || !(marker.get("transaction") instanceof StringTag) || !(marker.get("kind") instanceof StringTag)) return Optional.empty();
            var generation = marker.getLongOr("generation", 0);
            var transactionText = marker.getStringOr("transaction", "");
            var transaction = UUID.fromString(transactionText);
            // A stored marker must have generation 1 or more, since generation zero is only ever
            // implied by absence.
            if (generation < 1 || !transaction.toString().equals(transactionText)) return Optional.empty();
            // Kind.valueOf throws on an unknown name, and the catch turns that into an empty
            // result.
            return Optional.of(new GarageCarrierMarker(generation, transaction, Kind.valueOf(marker.getStringOr("kind", ""))));
        } catch (RuntimeException e) { return Optional.empty(); }
    }

    /** Accepts only Stored markers, or LEGACY_STORED when no marker is present. */
    public static Optional<GarageCarrierMarker> readStored(CompoundTag root) {
        if (!root.contains(KEY)) return Optional.of(LEGACY_STORED);
        return read(root).filter(m -> m.kind() == Kind.STORED);
    }

    public void write(CompoundTag root) {
        // Legacy markers are written by removing the key, so read recovers them from absence.
        if (this.generation == 0) { root.remove(KEY); return; }
        var marker = new CompoundTag(); marker.putInt("version", 1); marker.putLong("generation", this.generation);
        marker.putString("transaction", this.transaction.toString()); marker.putString("kind", this.kind.name()); root.put(KEY, marker);
    }
}
