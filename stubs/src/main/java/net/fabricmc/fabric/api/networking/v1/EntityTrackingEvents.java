// Stand-in for Fabric API's EntityTrackingEvents: fired when a player starts or stops tracking an entity.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class EntityTrackingEvents {
	private EntityTrackingEvents() {}

	public static final Event<StartTracking> START_TRACKING = new Event<>(l -> (e, p) -> l.forEach(x -> x.onStartTracking(e, p)));
	public static final Event<StopTracking> STOP_TRACKING = new Event<>(l -> (e, p) -> l.forEach(x -> x.onStopTracking(e, p)));

	public interface StartTracking { void onStartTracking(Entity trackedEntity, ServerPlayer player); }
	public interface StopTracking { void onStopTracking(Entity trackedEntity, ServerPlayer player); }
}
