/*
 * Holds a vehicle's immutable access settings (owner, lock, public drive and configure flags, up
 * to eight named shared keys and lock feedback) and answers who may drive or configure it. The
 * compact constructor checks and normalises every instance, and the with, key and claim methods
 * all build a new state through it, so each rule is enforced again on every change. The state
 * travels as JSON through toJson and fromJson, with input capped at MAX_JSON characters before
 * parsing.
 */
package io.github.sylavo.automobility.automobile.access;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record VehicleAccessState(int version, UUID owner, boolean locked, boolean publicDrive,
                                 boolean publicConfigure, boolean sharedConfigure,
                                 List<TrustedDriver> trusted, Feedback feedback) {
    private static final Gson JSON = new Gson();
    public static final int MAX_TRUSTED = 8, MAX_JSON = 4096;
    public static final VehicleAccessState DEFAULT = new VehicleAccessState(
            1, null, false, true, true, false, List.of(), Feedback.CLICK);
    public static final VehicleAccessState QUARANTINED = new VehicleAccessState(
            1, new UUID(0, 0), true, false, false, false, List.of(), Feedback.SILENT);

    public VehicleAccessState {
        if (version != 1) throw new IllegalArgumentException("Unsupported access version");
        // List.copyOf makes the list unmodifiable, so later changes to the caller's list cannot
        // reach this state.
        trusted = List.copyOf(Objects.requireNonNull(trusted));
        feedback = Objects.requireNonNull(feedback).withoutHorn();
        if (trusted.size() > MAX_TRUSTED) throw new IllegalArgumentException("Too many shared keys");
        var unique = new HashSet<UUID>();
        // A key holder who is also the owner is rejected too, so isOwner and hasKey never overlap
        // in the trusted list.
        for (var driver : trusted) if (!unique.add(driver.id()) || driver.id().equals(owner)) throw new IllegalArgumentException("Duplicate shared key");
        if (owner == null && (locked || !trusted.isEmpty())) throw new IllegalArgumentException("Unclaimed car cannot lock or share keys");
        // Public configuring needs public driving, so withPublicDrive(false) clears it, and
        // turning public driving back on does not restore it.
        if (!publicDrive) publicConfigure = false;
    }

    public enum Feedback {
        SILENT, CLICK, HORN, CLICK_AND_HORN;
        public boolean click() { return this == CLICK || this == CLICK_AND_HORN; }
        // Horn feedback is disabled; horn variants map to their non-horn counterpart.
        public boolean horn() { return false; }
        /**
         * HORN becomes SILENT and CLICK_AND_HORN becomes CLICK; the other two are unchanged.
         */
        public Feedback withoutHorn() { return this == HORN ? SILENT : this == CLICK_AND_HORN ? CLICK : this; }
        public static Feedback byId(int id) {
            // Ids are ordinal positions 0 to 3, and a horn id is normalised rather than rejected,
            // so byId(2) returns SILENT.
            if (id < 0 || id >= values().length) throw new IllegalArgumentException("Invalid lock feedback");
            return values()[id].withoutHorn();
        }
    }

    public record TrustedDriver(UUID id, String name) {
        public TrustedDriver {
            Objects.requireNonNull(id); Objects.requireNonNull(name);
            // A label must have visible text, at most 36 chars and no control characters.
            if (name.isBlank() || name.length() > 36 || name.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Invalid shared-key label");
            }
        }
    }

    public boolean isOwner(UUID player) { return player != null && player.equals(owner); }
    public boolean hasKey(UUID player) { return isOwner(player) || trusted.stream().anyMatch(k -> k.id().equals(player)); }
    /**
     * An unclaimed car lets any non-null player drive, and a lock blocks only public drivers,
     * never the owner or key holders.
     */
    public boolean mayDrive(UUID player) { return player != null && (owner == null || hasKey(player) || !locked && publicDrive); }
    public boolean mayConfigure(UUID player) {
        // Key holders configure only when sharedConfigure is on, and with it off they can still
        // configure through the public flag while unlocked.
        return player != null && (owner == null || isOwner(player) || sharedConfigure && hasKey(player) || !locked && publicConfigure);
    }
    public VehicleAccessState claim(UUID player) {
        if (owner != null) throw new IllegalStateException("Already claimed");
        // Claiming resets to locked-off and fully private with no keys, keeping only the feedback.
        return new VehicleAccessState(1, Objects.requireNonNull(player), false, false, false, false, List.of(), feedback);
    }
    public VehicleAccessState withLocked(boolean value) { return copy(value, publicDrive, publicConfigure, sharedConfigure, trusted, feedback); }
    public VehicleAccessState withPublicDrive(boolean value) { return copy(locked, value, publicConfigure, sharedConfigure, trusted, feedback); }
    public VehicleAccessState withPublicConfigure(boolean value) { return copy(locked, publicDrive, value, sharedConfigure, trusted, feedback); }
    public VehicleAccessState withSharedConfigure(boolean value) { return copy(locked, publicDrive, publicConfigure, value, trusted, feedback); }
    public VehicleAccessState withFeedback(Feedback value) { return copy(locked, publicDrive, publicConfigure, sharedConfigure, trusted, value); }
    public VehicleAccessState addKey(UUID id, String name) {
        var entries = new ArrayList<>(trusted);
        // Removing the id first makes re-adding a player replace its label and move it to the end
        // rather than fail the duplicate check, while a ninth distinct key still throws.
        entries.removeIf(k -> k.id().equals(id));
        entries.add(new TrustedDriver(id, name));
        return copy(locked, publicDrive, publicConfigure, sharedConfigure, entries, feedback);
    }
    public VehicleAccessState removeKey(UUID id) {
        return copy(locked, publicDrive, publicConfigure, sharedConfigure, trusted.stream().filter(k -> !k.id().equals(id)).toList(), feedback);
    }
    private VehicleAccessState copy(boolean lock, boolean drive, boolean configure, boolean shared, List<TrustedDriver> keys, Feedback sound) {
        // The owner is always carried over, so only claim changes ownership.
        return new VehicleAccessState(1, owner, lock, drive, configure, shared, keys, sound);
    }
    public String toJson() { return JSON.toJson(this); }
    public static VehicleAccessState fromJson(String value) {
        if (value == null || value.length() > MAX_JSON) throw new IllegalArgumentException("Invalid access data size");
        // requireNonNull turns a null parse result into an exception instead of returning null.
        return Objects.requireNonNull(JSON.fromJson(value, VehicleAccessState.class));
    }
}
