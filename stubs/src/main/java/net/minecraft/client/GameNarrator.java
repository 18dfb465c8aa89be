// Stand-in for Minecraft's GameNarrator: records what would be spoken.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GameNarrator {
	public final List<Component> spoken = new ArrayList<>();

	public void saySystemNow(Component message) { spoken.add(message); }
}
