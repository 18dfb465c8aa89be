// Stand-in for Fabric API's ServerLifecycleEvents: listener lists fired as the server starts and stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
	private ServerLifecycleEvents() {}

	/**
	 * Fabric API also has data pack reload events here; this stub has only these four lists.
	 */
	public static final Event<ServerStarting> SERVER_STARTING = new Event<>(l -> s -> l.forEach(x -> x.onServerStarting(s)));
	public static final Event<ServerStarted> SERVER_STARTED = new Event<>(l -> s -> l.forEach(x -> x.onServerStarted(s)));
	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(l -> s -> l.forEach(x -> x.onServerStopping(s)));
	public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(l -> s -> l.forEach(x -> x.onServerStopped(s)));

	public interface ServerStarting { void onServerStarting(MinecraftServer server); }
	public interface ServerStarted { void onServerStarted(MinecraftServer server); }
	public interface ServerStopping { void onServerStopping(MinecraftServer server); }
	public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
