// Stand-in for Minecraft's Options: the client options the project reads, and every key mapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class Options {
	private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
	private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
	private static final KeyMapping.Category MISC = KeyMapping.Category.register(Identifier.withDefaultNamespace("misc"));
	// Vanilla keys, by scancode, so mods' keys can be found in conflict with them.
	public final KeyMapping keyUp = vanilla("key.forward", 26, MOVEMENT);
	public final KeyMapping keyLeft = vanilla("key.left", 4, MOVEMENT);
	public final KeyMapping keyDown = vanilla("key.back", 22, MOVEMENT);
	public final KeyMapping keyRight = vanilla("key.right", 7, MOVEMENT);
	public final KeyMapping keyJump = vanilla("key.jump", 44, MOVEMENT);
	public final KeyMapping keyShift = vanilla("key.sneak", 225, MOVEMENT);
	public final KeyMapping keyInventory = vanilla("key.inventory", 8, GAMEPLAY);
	public final KeyMapping keyDrop = vanilla("key.drop", 20, GAMEPLAY);
	public final KeyMapping keyChat = vanilla("key.chat", 23, GAMEPLAY);
	public final KeyMapping keyTogglePerspective = vanilla("key.togglePerspective", 62, MISC);
	public KeyMapping[] keyMappings = KeyMapping.ALL.values().toArray(KeyMapping[]::new);
	private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
	private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
	private CameraType cameraType = CameraType.FIRST_PERSON;

	private static KeyMapping vanilla(String name, int scancode, KeyMapping.Category category) {
		KeyMapping existing = KeyMapping.byName(name);
		return existing != null ? existing : new KeyMapping(name, InputConstants.Type.KEYBOARD, scancode, category);
	}

	public CameraType getCameraType() { return cameraType; }
	public void setCameraType(CameraType type) { cameraType = type; }
	public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
	public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
	/**
	 * Always full volume in this stub, whatever the source, while Minecraft's Options returns the
	 * player's volume setting for that source.
	 */
	public float getSoundSourceVolume(SoundSource source) { return 1.0F; }
}
