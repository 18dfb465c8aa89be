// Stand-in for Fabric Loader's ModContainer: one loaded mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {
	private final ModMetadata metadata;
	private final ModOrigin origin;

	public ModContainer(ModMetadata metadata, ModOrigin origin) {
		this.metadata = metadata;
		this.origin = origin;
	}

	public ModMetadata getMetadata() {
		return metadata;
	}

	public ModOrigin getOrigin() {
		return origin;
	}
}
