/*
 * Immutable energy snapshot. of validates the amounts and classifies the state, and percent and
 * filledSegments turn the snapshot into display values, giving -1 and 0 when the reading is
 * unknown.
 */
package io.github.sylavo.automobility.client.vehicle;

public record VehicleEnergyReading(Kind kind, State state, long stored, long capacity, boolean diesel) {
	public enum Kind { NONE, FUEL, BATTERY }

	public enum State { NORMAL, LOW, CRITICAL, EMPTY, WRONG_FUEL, UNAVAILABLE }

	public static final VehicleEnergyReading NONE = new VehicleEnergyReading(Kind.NONE, State.UNAVAILABLE, 0, 0, false);

	public static VehicleEnergyReading unavailable(Kind kind) {return new VehicleEnergyReading(kind, State.UNAVAILABLE, 0, 0, false);}

	public static VehicleEnergyReading of(Kind kind, long stored, long capacity, boolean wrongFuel, boolean diesel) {
		if (kind == Kind.NONE) return NONE;
		// Negative, zero-capacity or overfull amounts become UNAVAILABLE instead of throwing.
		if (stored < 0 || capacity <= 0 || stored > capacity) return unavailable(kind);
		double ratio = stored / (double) capacity;
		// Wrong fuel wins only while something is stored, and the bounds are inclusive: 2,400 of
		// 24,000 is CRITICAL and 6,000 is LOW.
		State state = wrongFuel && stored > 0 ? State.WRONG_FUEL : stored == 0 ? State.EMPTY
			: ratio <= 0.10 ? State.CRITICAL : ratio <= 0.25 ? State.LOW : State.NORMAL;
		return new VehicleEnergyReading(kind, state, stored, capacity, diesel);
	}

	public boolean present() {return kind != Kind.NONE;}

	public boolean known() {return present() && state != State.UNAVAILABLE;}

	public int percent() {
		if (!known()) return -1;
		if (stored == 0) return 0;
		if (stored == capacity) return 100;
		// Clamping keeps partial stores off 0 and 100: 1 of 1,000 floors to 0 but shows as 1.
		return Math.clamp((int) Math.floor(stored / (double) capacity * 100), 1, 99);
	}

	public int filledSegments(int count) {
		if (!known() || stored == 0 || count <= 0) return 0;
		// Rounds up, so any charge lights at least one segment: 1 of 24,000 with 10 segments gives
		// 1.
		return Math.clamp((int) Math.ceil(stored / (double) capacity * count), 1, count);
	}
}
