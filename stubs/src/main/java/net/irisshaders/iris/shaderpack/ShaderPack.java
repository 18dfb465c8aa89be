// Stand-in for Iris's ShaderPack: a loaded pack and its options.
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

public final class ShaderPack {
	private final ShaderPackOptions options = new ShaderPackOptions();

	public ShaderPackOptions getShaderPackOptions() {
		return options;
	}
}
