/*
 * Holds renderer admission state and an optional observation supplier in static fields, and
 * combines them in snapshot(). admission and unavailable both drop the supplier, so observation
 * must be registered after them to be reported.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.function.Supplier;

/// Records renderer admission state and an optional, lazily queried
/// observation for diagnostic snapshots.
public final class DirectRendererSupport {
	private static boolean admitted;
	public record Observation(
			boolean enabled,
			boolean armed,
			long pushes,
			long vertices
	) {
	}

	public record Snapshot(
			boolean admitted,
			String reason,
			Observation observation
	) {
	}

	private static String reason = "not_initialized";
	private static Supplier<Observation> observation;

	private DirectRendererSupport() {
	}

	public static void admission(boolean allowed, String explanation) {
		admitted = allowed;
		reason = explanation;
		// A supplier registered under an earlier admission never describes the new one.
		observation = null;
	}

	public static void observation(Supplier<Observation> provider) {
		observation = provider;
	}

	/**
	 * Changes the reason but leaves the admitted flag as it was.
	 */
	public static void unavailable(String explanation) {
		reason = explanation;
		observation = null;
	}

	public static Snapshot snapshot() {
		Observation value = null;
		if (observation != null) {
			try {
				// The supplier runs only when a snapshot is taken, so its figures are current as
				// of that call.
				value = observation.get();
			} catch (RuntimeException | LinkageError ignored) {
				// The provider only feeds diagnostics; a failure leaves it empty.
			}
		}
		return new Snapshot(admitted, reason, value);
	}
}
