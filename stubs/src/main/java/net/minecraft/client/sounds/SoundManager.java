// Stand-in for Minecraft's SoundManager: knows the sound events of every sounds.json, records what plays, ticks tickable sounds.
package net.minecraft.client.sounds;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
	/** Every sound played, in order, for the console to print. */
	public final List<SoundInstance> played = new ArrayList<>();
	private final List<SoundInstance> active = new ArrayList<>();
	private final Map<String, Map<Identifier, WeighedSoundEvents>> registry = new HashMap<>();

	public WeighedSoundEvents getSoundEvent(Identifier location) {
		return registry.computeIfAbsent(location.getNamespace(), this::load).get(location);
	}

	private Map<Identifier, WeighedSoundEvents> load(String namespace) {
		Map<Identifier, WeighedSoundEvents> events = new HashMap<>();
		try {
			Enumeration<URL> files = SoundManager.class.getClassLoader().getResources("assets/" + namespace + "/sounds.json");
			while (files.hasMoreElements()) {
				try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
					for (String name : JsonParser.parseReader(reader).getAsJsonObject().keySet()) {
						Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
						events.put(id, new WeighedSoundEvents(id));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not read sounds.json of " + namespace, e);
		}
		return events;
	}

	/**
	 * Nothing is heard: this stub only records the sound, unlike Minecraft, which hands it to its
	 * sound engine.
	 */
	public void play(SoundInstance sound) {
		if (!sound.canPlaySound()) return;
		played.add(sound);
		if (sound instanceof TickableSoundInstance || sound.isLooping()) active.add(sound);
	}

	/** One client tick: tickable sounds update and stopped ones leave. */
	public void tick() {
		for (SoundInstance sound : List.copyOf(active)) {
			if (sound instanceof TickableSoundInstance tickable) {
				tickable.tick();
				if (tickable.isStopped()) active.remove(sound);
			}
		}
	}
}
