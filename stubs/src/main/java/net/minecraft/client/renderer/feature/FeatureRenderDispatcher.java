// Stand-in for Minecraft's FeatureRenderDispatcher: draws a frame's submissions into their counters.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
	private final SubmitNodeStorage storage;

	public FeatureRenderDispatcher(SubmitNodeStorage storage) {
		this.storage = storage;
	}

	public SubmitNodeStorage getSubmitNodeStorage() {
		return storage;
	}

	public void renderAllFeatures() {
		storage.nodes().forEach(SubmitNodeStorage.Node::draw);
	}
}
