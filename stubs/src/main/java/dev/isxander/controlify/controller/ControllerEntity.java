// Stand-in for Controlify's ControllerEntity: one controller, its held bindings and those pressed since the last tick.
package dev.isxander.controlify.controller;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;

public final class ControllerEntity {
	private final Set<Identifier> held = new HashSet<>();
	private final Set<Identifier> previous = new HashSet<>();
	private final Set<Identifier> fresh = new HashSet<>();

	public void press(Identifier binding) { held.add(binding); }
	public void release(Identifier binding) { held.remove(binding); }

	public boolean held(Identifier binding) { return held.contains(binding); }
	public boolean justPressed(Identifier binding) { return fresh.contains(binding); }

	/** Starts a tick: bindings held now and not at the last tick are "just pressed" during it. */
	public void tick() {
		fresh.clear();
		fresh.addAll(held);
		fresh.removeAll(previous);
		previous.clear();
		previous.addAll(held);
	}
}
