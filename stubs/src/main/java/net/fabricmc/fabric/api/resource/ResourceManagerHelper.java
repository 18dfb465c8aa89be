// Stand-in for Fabric API's ResourceManagerHelper: the reload listeners added for each pack type, run in order on a reload.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceManagerHelper {
	private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
	private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

	private ResourceManagerHelper() {}

	public static ResourceManagerHelper get(PackType type) {
		return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
	}

	public void registerReloadListener(IdentifiableResourceReloadListener listener) {
		// A repeated id throws here; Fabric API only logs a warning and ignores the second
		// listener.
		for (IdentifiableResourceReloadListener other : listeners)
			if (other.getFabricId().equals(listener.getFabricId())) throw new IllegalStateException("Duplicate reload listener " + listener.getFabricId());
		listeners.add(listener);
	}

	/** What a resource reload does with the listeners: each one that reloads from a manager is told, in order. */
	public void reload(ResourceManager manager) {
		for (IdentifiableResourceReloadListener listener : listeners)
			if (listener instanceof ResourceManagerReloadListener reloading) reloading.onResourceManagerReload(manager);
	}
}
