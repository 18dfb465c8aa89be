// Stand-in for Minecraft's ResourceManagerReloadListener: told when resources are (re)loaded.
package net.minecraft.server.packs.resources;

/**
 * Minecraft's extends PreparableReloadListener.
 */
public interface ResourceManagerReloadListener {
	void onResourceManagerReload(ResourceManager resourceManager);
}
