/*
 * Written by MomentumClient on each tick and read by cruise control and by
 * MomentumClient.driftHeld for the car the local player drives.
 */
package io.github.obredor.momentum;

/** Whether the local player holds the drift key, as last sampled on the client tick. */
public final class MomentumDriftState {
	public static boolean driftKeyHeld;

	private MomentumDriftState() {}
}
