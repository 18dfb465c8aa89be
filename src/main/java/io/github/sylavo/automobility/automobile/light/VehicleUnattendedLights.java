package io.github.sylavo.automobility.automobile.light;

/**
 * Tracks how long a vehicle has been unoccupied with its lights selected on, and decides when
 * those lights are suppressed. The caller supplies the current tick and the effective settings.
 */
public final class VehicleUnattendedLights {
    public record Saved(long vacantAt, boolean suppressed) {
    }

    private long vacantAt = -1;
    private boolean suppressed;

    public boolean suppressed() {
        return this.suppressed;
    }

    public Saved save() {
        return new Saved(this.vacantAt, this.suppressed);
    }

    /**
     * Returns whether the lights are suppressed. Occupancy or deselected lights clear the state;
     * a negative or backwards clock suppresses immediately.
     */
    public boolean tick(long tick, boolean occupied, boolean selectedOn,
            VehicleUnattendedLightSettings effective) {
        if (occupied || !selectedOn) {
            this.vacantAt = -1;
            this.suppressed = false;
            return false;
        }
        // Stays suppressed until occupancy, deselection, explicitAction or restore clears it.
        if (this.suppressed) return true;
        if (tick < 0) {
            this.suppressed = true;
            return true;
        }
        if (this.vacantAt < 0) this.vacantAt = tick;
        int configured = effective.sanitized().seconds();
        // vacantAt is already recorded, so switching from unlimited to a limit counts from the
        // original vacancy.
        if (configured < 0) return false;
        // Seconds times 20 ticks; e.g. 300 s suppresses after 6000 vacant ticks. A clock earlier
        // than vacantAt suppresses at once.
        if (tick < this.vacantAt || tick - this.vacantAt >= configured * 20L) this.suppressed = true;
        return this.suppressed;
    }

    public void explicitAction(long tick, boolean occupied, boolean selectedOn) {
        this.suppressed = false;
        // Lifts suppression and restarts the vacancy timer at this tick when vacant with lights
        // selected.
        this.vacantAt = !occupied && selectedOn ? tick : -1;
    }

    /**
     * Within the same session the saved state is kept. Otherwise the saved time is dropped and
     * selected lights start suppressed.
     */
    public void restore(Saved saved, boolean sameSession, boolean selectedOn) {
        // Saved times below -1 collapse to -1, meaning not vacant.
        this.vacantAt = sameSession ? Math.max(-1, saved.vacantAt()) : -1;
        this.suppressed = selectedOn && (!sameSession || saved.suppressed());
    }

    public void restoreLegacy() {
        this.vacantAt = -1;
        this.suppressed = false;
    }
}
