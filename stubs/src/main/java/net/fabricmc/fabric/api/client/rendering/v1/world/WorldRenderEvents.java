// Stand-in for Fabric API's WorldRenderEvents: listener lists called while the level is rendered.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
	private WorldRenderEvents() {}

	/** At the start of the main level pass of each frame, before anything is extracted. */
	public static final Event<StartMain> START_MAIN = new Event<>(l -> context -> l.forEach(x -> x.onStartMain(context)));

	@FunctionalInterface
	public interface StartMain { void onStartMain(WorldRenderContext context); }
}
