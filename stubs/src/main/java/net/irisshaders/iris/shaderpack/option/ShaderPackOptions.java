// Stand-in for Iris's ShaderPackOptions: the values chosen for a pack's options.
package net.irisshaders.iris.shaderpack.option;

import net.irisshaders.iris.shaderpack.option.values.OptionValues;

public final class ShaderPackOptions {
	private final OptionValues values = new OptionValues();

	public OptionValues getOptionValues() {
		return values;
	}
}
