// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
	float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

	/** Every frame is drawn at the end of a tick. */
	final class Timer implements DeltaTracker {
		@Override
		public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return 1.0F; }
	}
}
