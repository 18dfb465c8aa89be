// Stand-in for Fabric API's ClientEntityEvents: listener lists fired when the client level loads or unloads an entity.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
	private ClientEntityEvents() {}

	public static final Event<Load> ENTITY_LOAD = new Event<>(l -> (e, w) -> l.forEach(x -> x.onLoad(e, w)));
	public static final Event<Unload> ENTITY_UNLOAD = new Event<>(l -> (e, w) -> l.forEach(x -> x.onUnload(e, w)));

	public interface Load { void onLoad(Entity entity, ClientLevel level); }
	public interface Unload { void onUnload(Entity entity, ClientLevel level); }
}
