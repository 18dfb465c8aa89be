/*
 * Lists the selectable light modes with stable numeric ids for the codec and a translation key for
 * each. Only LOW and HIGH emit beams, while POSITION, LOW and HIGH light the position lamps.
 */
package io.github.sylavo.automobility.automobile.light;

import com.mojang.serialization.Codec;

public enum VehicleLightMode {
	OFF(0, "off"),
	LOW(1, "low"),
	HIGH(2, "high"),
	AUTO(3, "auto"),
	POSITION(4, "position");

	public static final Codec<VehicleLightMode> CODEC = Codec.INT.xmap(
			VehicleLightMode::fromId, VehicleLightMode::id);

	private final int id;
	private final String name;

	VehicleLightMode(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int id() {
		return this.id;
	}

	public String translationKey() {
		return "vehicle.automobility.light.mode." + this.name;
	}

	public boolean emitsHeadlightBeam() {
		return this == LOW || this == HIGH;
	}

	public boolean hasPositionLights() {
		return this == POSITION || this == LOW || this == HIGH;
	}

	public static boolean isValidId(int id) {
		return id >= OFF.id && id <= POSITION.id;
	}

	public static VehicleLightMode fromId(int id) {
		return switch (id) {
			case 1 -> LOW;
			case 2 -> HIGH;
			case 3 -> AUTO;
			case 4 -> POSITION;
			// Unknown ids, negative or above 4, decode to OFF instead of failing, so the codec
			// accepts any number.
			default -> OFF;
		};
	}
}
