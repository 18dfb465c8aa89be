// Stand-in for Fabric API's IdentifiableResourceReloadListener: a reload listener known by an id.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;

public interface IdentifiableResourceReloadListener {
	Identifier getFabricId();
}
