/*
 * Plays a tick or tock sound, heard at the listener, each time the driven automobile's turn-signal
 * lamp turns on or off. On each call, tick() checks that the local player is alive and driving an
 * AutomobileEntity and that both signal sounds are registered, and otherwise resets the shared
 * observer. It then passes the current signal state to one static VehicleSignalAudioObserver,
 * which reports an edge. For a TICK or TOCK edge it plays the matching sound and increments a
 * static counter, read through tickEnqueued and tockEnqueued.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.sound.AutomobilitySounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Global left/right turn-signal tick/tock audio. */
public final class VehicleSignalAudio {
    private static final VehicleSignalAudioObserver OBSERVER = new VehicleSignalAudioObserver();
    private static long ticksEnqueued;
    private static long tocksEnqueued;

    private VehicleSignalAudio() {}

    public static void tick(Minecraft client, int volumePercent) {
        if (client.player == null || !client.player.isAlive()
                || !(client.player.getVehicle() instanceof AutomobileEntity auto)
                || !VehicleClientControls.isDriver(client, auto)) {
            reset();
            return;
        }
        SoundManager manager = client.getSoundManager();
        SoundEvent tick = AutomobilitySounds.VEHICLE_SIGNAL_TICK.require();
        SoundEvent tock = AutomobilitySounds.VEHICLE_SIGNAL_TOCK.require();
        // The tick sound's WeighedSoundEvents object is passed to the observer as its sound epoch,
        // so if getSoundEvent returns a different instance, continuity breaks and that observation
        // plays nothing.
        WeighedSoundEvents source = manager.getSoundEvent(tick.location());
        if (source == null || manager.getSoundEvent(tock.location()) == null) {
            reset();
            return;
        }
        // Pausing, loading or an open overlay makes the observer reset, so resuming never plays a
        // sound for a state change that happened meanwhile.
        boolean paused = client.isPaused() || !client.isGameLoadFinished()
                || client.gui.overlay() != null;
        // Muting does not suppress the sound directly; the observer only compares this flag with
        // the previous one, so a change to or from zero volume breaks continuity for one
        // observation.
        boolean mixerMuted = client.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F
                || client.options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0.0F;
        VehicleSignalAudioObserver.Edge edge = OBSERVER.observe(
                client.level, auto, client.player, source, auto.getVehicleSignalMode(),
                auto.vehicleSignalLit(), volumePercent, paused, mixerMuted, System.nanoTime());
        if (edge == VehicleSignalAudioObserver.Edge.NONE) {
            return;
        }
        SoundEvent selected = edge == VehicleSignalAudioObserver.Edge.TICK ? tick : tock;
        // The volume scales linearly up to 0.35: volumePercent 60 gives 0.35 * 60 / 100 = 0.21,
        // and values above 100 are clamped to 0.35.
        float volume = 0.35F * Math.clamp(volumePercent, 0, 100) / 100.0F;
        // Attenuation NONE with a relative position of 0, 0, 0 makes the sound play at the
        // listener at full level, wherever the vehicle is.
        manager.play(new SimpleSoundInstance(
                selected.location(), SoundSource.PLAYERS, volume, 1.0F,
                SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        if (edge == VehicleSignalAudioObserver.Edge.TICK) {
            ticksEnqueued++;
        } else {
            tocksEnqueued++;
        }
    }

    public static void reset() { OBSERVER.reset(); }
    public static long tickEnqueued() { return ticksEnqueued; }
    public static long tockEnqueued() { return tocksEnqueued; }
}
