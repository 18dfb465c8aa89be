/*
 * Base class for looping sounds tied to one car. Subclasses decide when the sound may play and
 * supply its pitch and volume, and they may move its source point. Each tick first checks that the
 * car is still present in the client's level. It then steps a fade value and applies volume, pitch
 * and position.
 */
package io.github.sylavo.automobility.sound;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A looping sound that follows a car. It fades in while canPlay holds, fades out when it stops
 * holding, and ends once silent, or at once when the car is removed or leaves the client's level.
 */
public abstract class AutomobileSoundInstance extends AbstractTickableSoundInstance {
	/**
	 * At steps of 0.25, a full fade in or out takes four ticks.
	 */
	private static final float FADE_STEP = 0.25f;
	private final Minecraft client;
	private final AutomobileEntity automobile;
	private float fade;

	protected AutomobileSoundInstance(SoundEvent sound, Minecraft client, AutomobileEntity automobile) {
		super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
		this.client = client;
		this.automobile = automobile;
		this.looping = true;
		this.delay = 0;
		// The sound starts silent so that it fades in from zero.
		this.volume = 0f;
		// Places the source at the car before the first tick.
		move();
	}

	protected abstract boolean canPlay(AutomobileEntity automobile);

	protected abstract float getPitch(AutomobileEntity automobile);

	protected abstract float getVolume(AutomobileEntity automobile);

	protected Vec3 getPosition(AutomobileEntity automobile) {
		return automobile.position();
	}

	@Override
	public void tick() {
		if (automobile.isRemoved() || client.level == null || automobile.level() != client.level) {
			stop();
			return;
		}
		boolean playing = canPlay(automobile);
		// For example, while playing from fade 0, the value goes 0.25, 0.5, 0.75, 1 and then
		// holds. Once canPlay turns false, it drops by 0.25 per tick.
		fade = Math.clamp(fade + (playing ? FADE_STEP : -FADE_STEP), 0f, 1f);
		// Stopping waits until the fade reaches zero, so the sound fades out instead of cutting
		// off.
		if (!playing && fade == 0f) {
			stop();
			return;
		}
		// The subclass volume is scaled by the fade, so 0.8 at fade 0.5 gives 0.4.
		volume = fade * getVolume(automobile);
		pitch = getPitch(automobile);
		move();
	}

	private void move() {
		Vec3 at = getPosition(automobile);
		x = at.x;
		y = at.y;
		z = at.z;
	}
}
