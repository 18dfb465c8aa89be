// Stand-in for Minecraft's AbstractSoundInstance: the fields of a sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
	protected final Identifier identifier;
	protected float volume = 1.0F;
	protected float pitch = 1.0F;
	protected double x, y, z;
	protected boolean looping;
	protected int delay;

	protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
		this(event.location(), source, random);
	}

	/**
	 * The source and random are ignored here; Minecraft's version stores both.
	 */
	protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
		this.identifier = identifier;
	}

	@Override public Identifier getIdentifier() { return identifier; }
	@Override public float getPitch() { return pitch; }
	@Override public boolean isLooping() { return looping; }
}
