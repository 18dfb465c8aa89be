// Stand-in for Minecraft's SoundInstance: one sound to play, where, how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	static RandomSource createUnseededRandom() { return RandomSource.create(); }

	Identifier getIdentifier();
	SoundSource getSource();
	float getVolume();
	float getPitch();
	double getX();
	double getY();
	double getZ();
	boolean isLooping();
	boolean isRelative();
	int getDelay();
	Attenuation getAttenuation();
	default boolean canPlaySound() { return true; }

	enum Attenuation { NONE, LINEAR }
}
