// Stand-in for Minecraft's CameraType: first person, or third person behind the player.
package net.minecraft.client;

public enum CameraType {
	/**
	 * Lacks Minecraft's THIRD_PERSON_FRONT, so cycle only toggles.
	 */
	FIRST_PERSON, THIRD_PERSON_BACK;

	public boolean isFirstPerson() { return this == FIRST_PERSON; }

	public CameraType cycle() { return values()[(ordinal() + 1) % values().length]; }
}
