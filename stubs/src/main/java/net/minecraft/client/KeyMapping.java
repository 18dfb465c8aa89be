// Stand-in for Minecraft's KeyMapping: a named key binding with categories, press state and a click count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import net.minecraft.client.input.KeyEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
	private final String name;
	private final Category category;
	private final InputConstants.Key key;
	private boolean isDown;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int value, Category category) {
		this.name = name;
		this.key = type.getOrCreate(value);
		this.category = category;
		ALL.put(name, this);
		Minecraft client = Minecraft.instance;
		// Vanilla's constructor leaves this list alone; Fabric adds modded keys to it. Here each
		// mapping is appended at once.
		if (client != null && client.options != null) client.options.keyMappings = ALL.values().toArray(KeyMapping[]::new);
	}

	/** Finds a mapping by its name, for the console's {@code key} verb. */
	public static KeyMapping byName(String name) { return ALL.get(name); }

	public String getName() { return name; }
	public Category getCategory() { return category; }
	public InputConstants.Key getKey() { return key; }
	public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
	public boolean same(KeyMapping other) { return key.equals(other.key); }
	public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

	public boolean matches(KeyEvent event) {
		return key.getType() == InputConstants.Type.KEYBOARD && !isUnbound() && key.getValue() == event.scancode();
	}

	public boolean isDown() { return isDown; }

	public void setDown(boolean down) {
		// Vanilla's setDown only stores the state and counts no click; this one counts each press.
		if (down && !isDown) clickCount++;
		isDown = down;
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public record Category(Identifier id) {
		static final List<Category> ORDER = new ArrayList<>();

		public static Category register(Identifier id) {
			for (Category c : ORDER) if (c.id.equals(id)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
			Category category = new Category(id);
			ORDER.add(category);
			return category;
		}

		public Component label() { return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath()); }
	}
}
