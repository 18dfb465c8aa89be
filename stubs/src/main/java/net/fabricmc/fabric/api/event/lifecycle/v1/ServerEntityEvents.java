// Stand-in for Fabric API's ServerEntityEvents: listener lists fired when a server level loads or unloads an entity.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
	private ServerEntityEvents() {}

	public static final Event<Load> ENTITY_LOAD = new Event<>(l -> (e, w) -> l.forEach(x -> x.onLoad(e, w)));
	public static final Event<Unload> ENTITY_UNLOAD = new Event<>(l -> (e, w) -> l.forEach(x -> x.onUnload(e, w)));

	public interface Load { void onLoad(Entity entity, ServerLevel level); }
	public interface Unload { void onUnload(Entity entity, ServerLevel level); }
}
