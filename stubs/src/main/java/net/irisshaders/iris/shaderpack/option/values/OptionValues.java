// Stand-in for Iris's OptionValues: option values by name (the stand-in pack declares none, so each is its default).
package net.irisshaders.iris.shaderpack.option.values;

public final class OptionValues {
	public String getStringValueOrDefault(String name) {
		// Any name gives "0"; Iris returns the option's chosen or declared default value.
		return "0";
	}

	public boolean getBooleanValueOrDefault(String name) {
		return false;
	}
}
