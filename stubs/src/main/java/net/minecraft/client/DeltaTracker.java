// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
	float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

	final class Timer implements DeltaTracker {
		public float partialTick = 1.0F;

		@Override
		public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return partialTick; }
	}
}
