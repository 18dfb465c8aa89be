// Stand-in for Minecraft's GameNarrator: there is no speech, so narration is dropped.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
	public void saySystemNow(Component message) {}
}
