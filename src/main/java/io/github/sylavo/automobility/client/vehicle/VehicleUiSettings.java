/*
 * Immutable client HUD layout settings. Every with method and restorePrevious builds a new record
 * and passes it through sanitized. sanitized clamps placements and the reservation region and sets
 * version to VERSION. The eight-argument constructor sets energyEnabled to true. migrate derives
 * default settings from legacy preferences, and resetLayout reuses those defaults to restore
 * placement while keeping the other settings.
 */
package io.github.sylavo.automobility.client.vehicle;

/** Client-side vehicle HUD layout settings. */
public record VehicleUiSettings(
        int version,
        boolean legacyLayout,
        VehicleHudPreferences basic,
        VehicleHudPreferences previous,
        Placement panel,
        Placement hints,
        HintMode hintMode,
        Region reservation,
        boolean energyEnabled) {
    /**
     * sanitized always writes this value, so any sanitized copy reports version 3 whatever it was
     * read with.
     */
    public static final int VERSION = 3;
    
    public VehicleUiSettings(
            int version,
            boolean legacyLayout,
            VehicleHudPreferences basic,
            VehicleHudPreferences previous,
            Placement panel,
            Placement hints,
            HintMode hintMode,
            Region reservation) {
        this(
                version,
                legacyLayout,
                basic,
                previous,
                panel,
                hints,
                hintMode,
                reservation,
                true);
    }

    public enum Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
    public enum HintMode { AUTO, ALWAYS, OFF }

    public record Placement(Anchor anchor, int x, int y) {
        public Placement sanitized() {
            // A null anchor becomes BOTTOM_LEFT, and both offsets are clamped to 0 to 10000.
            return new Placement(anchor == null ? Anchor.BOTTOM_LEFT : anchor,
                    Math.clamp(x, 0, 10_000), Math.clamp(y, 0, 10_000));
        }
    }

    public record Region(boolean enabled, int x, int y, int width, int height) {
        public Region sanitized() {
            // Size is clamped first, to 50 to 1000, and then the position is clamped so the box
            // fits in 1000 by 1000: width 300 at x 900 moves x to 700.
            int w = Math.clamp(width, 50, 1_000);
            int h = Math.clamp(height, 50, 1_000);
            return new Region(enabled, Math.clamp(x, 0, 1_000 - w), Math.clamp(y, 0, 1_000 - h), w, h);
        }
    }

    /** Builds default settings from legacy HUD preferences, keeping them as the previous preferences. */
    public static VehicleUiSettings migrate(VehicleHudPreferences old) {
        VehicleHudPreferences legacy = old.sanitized();
        // The new basic preferences keep the legacy enabled flag, scale and camera distance but
        // always use BOTTOM_LEFT.
        VehicleHudPreferences basic = new VehicleHudPreferences(
                legacy.enabled(), legacy.scalePercent(),
                VehicleHudPreferences.Position.BOTTOM_LEFT,
                legacy.cameraDistanceBlocks());
        return new VehicleUiSettings(VERSION, false, basic, legacy,
                new Placement(Anchor.BOTTOM_LEFT, 8, 58),
                new Placement(Anchor.BOTTOM_LEFT, 8, 105),
                HintMode.AUTO,
                new Region(false, 750, 20, 230, 300));
    }

    public VehicleUiSettings sanitized() {
        // Each nested record must be non-null because its sanitized method is called; hintMode is
        // passed through unchanged.
        return new VehicleUiSettings(VERSION, legacyLayout, basic.sanitized(),
                previous.sanitized(), panel.sanitized(), hints.sanitized(), hintMode,
                reservation.sanitized(), energyEnabled);
    }

    public VehicleUiSettings withBasic(VehicleHudPreferences value) {
        return new VehicleUiSettings(version, legacyLayout, value, previous,
                panel, hints, hintMode, reservation, energyEnabled)
                .sanitized();
    }

    public VehicleUiSettings withPanel(Placement value) {
        // Moving the panel or the hints clears legacyLayout, unlike the other with methods.
        return new VehicleUiSettings(version, false, basic, previous,
                value, hints, hintMode, reservation, energyEnabled).sanitized();
    }

    public VehicleUiSettings withHints(Placement value) {
        return new VehicleUiSettings(version, false, basic, previous,
                panel, value, hintMode, reservation, energyEnabled).sanitized();
    }

    public VehicleUiSettings withHintMode(HintMode value) {
        return new VehicleUiSettings(version, legacyLayout, basic, previous,
                panel, hints, value, reservation, energyEnabled).sanitized();
    }

    public VehicleUiSettings withReservation(Region value) {
        return new VehicleUiSettings(version, legacyLayout, basic, previous,
                panel, hints, hintMode, value, energyEnabled).sanitized();
    }

    public VehicleUiSettings restorePrevious() {
        // Marks the layout as legacy and puts the previous preferences back as basic, keeping only
        // the current camera distance.
        return new VehicleUiSettings(version, true,
                previous.withCameraDistance(basic.cameraDistanceBlocks()),
                previous, panel, hints, hintMode, reservation, energyEnabled)
                .sanitized();
    }

    public VehicleUiSettings withEnergyEnabled(boolean value) {
        return new VehicleUiSettings(version, legacyLayout, basic, previous,
                panel, hints, hintMode, reservation, value).sanitized();
    }

    /** Restores the default panel, hint and reservation placement and hint mode. */
    public VehicleUiSettings resetLayout() {
        // migrate supplies only the default panel, hints and reservation here; basic, previous and
        // energyEnabled keep their current values.
        VehicleUiSettings defaults = migrate(previous);
        return new VehicleUiSettings(version, false, basic, previous,
                defaults.panel, defaults.hints, HintMode.AUTO, defaults.reservation,
                energyEnabled).sanitized();
    }
}
