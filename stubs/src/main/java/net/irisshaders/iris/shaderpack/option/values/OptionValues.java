// Stand-in for Iris's OptionValues: option values by name (the stand-in pack declares none).
package net.irisshaders.iris.shaderpack.option.values;

import java.util.HashMap;
import java.util.Map;

public final class OptionValues {
	private final Map<String, String> values = new HashMap<>();

	public String getStringValueOrDefault(String name) {
		return values.getOrDefault(name, "0");
	}

	public boolean getBooleanValueOrDefault(String name) {
		return Boolean.parseBoolean(values.get(name));
	}
}
