// Stand-in for Blaze3D's InputConstants: key types and keys, named as the key mapping screen shows them.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public final class InputConstants {
	/** Scancode 0: no key. */
	public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(0);

	private InputConstants() {}

	/**
	 * Only KEYBOARD here, and values follow this stub's table; Minecraft has KEYSYM, SCANCODE and
	 * MOUSE, with GLFW key codes.
	 */
	public enum Type {
		KEYBOARD;

		private final Map<Integer, Key> keys = new HashMap<>();

		public Key getOrCreate(int value) {
			return keys.computeIfAbsent(value, v -> new Key("key.keyboard." + name(v), this, v));
		}

		/** Keyboard keys by scancode: a-z, 1-0, a few named keys. */
		private String name(int v) {
			if (v == 0) return "unknown";
			if (v >= 4 && v <= 29) return String.valueOf((char) ('a' + v - 4));
			if (v >= 30 && v <= 39) return String.valueOf((v - 29) % 10);
			if (v >= 58 && v <= 69) return "f" + (v - 57);
			return switch (v) {
				case 40 -> "enter"; case 41 -> "escape"; case 42 -> "backspace"; case 43 -> "tab"; case 44 -> "space"; case 45 -> "minus"; case 46 -> "equal";
				case 79 -> "right"; case 80 -> "left"; case 81 -> "down"; case 82 -> "up";
				case 224 -> "left.control"; case 225 -> "left.shift"; case 226 -> "left.alt";
				default -> "scancode." + v;
			};
		}
	}

	public static final class Key {
		private final String name;
		private final Type type;
		private final int value;

		Key(String name, Type type, int value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public Type getType() { return type; }
		public int getValue() { return value; }
		public Component getDisplayName() {
			String shown = name.substring(name.indexOf('.', 4) + 1);
			return Component.translatableWithFallback(name, shown.length() == 1 ? shown.toUpperCase(java.util.Locale.ROOT) : shown);
		}

		@Override public boolean equals(Object o) {
			return o instanceof Key k && k.type == type && k.value == value;
		}

		@Override public int hashCode() { return 31 * type.ordinal() + value; }
		@Override public String toString() { return name; }
	}
}
