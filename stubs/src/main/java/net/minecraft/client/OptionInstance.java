// Stand-in for Minecraft's OptionInstance: one option value.
package net.minecraft.client;

public class OptionInstance<T> {
	/**
	 * Set only at construction in this stub, while Minecraft's OptionInstance can also be changed
	 * with set.
	 */
	private final T value;

	public OptionInstance(T initial) { this.value = initial; }

	public T get() { return value; }
}
