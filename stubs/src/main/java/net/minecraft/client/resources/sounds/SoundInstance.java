// Stand-in for Minecraft's SoundInstance: one sound to play, at what pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	static RandomSource createUnseededRandom() { return RandomSource.create(); }

	Identifier getIdentifier();
	float getPitch();
	boolean isLooping();
	default boolean canPlaySound() { return true; }

	enum Attenuation { NONE, LINEAR }
}
