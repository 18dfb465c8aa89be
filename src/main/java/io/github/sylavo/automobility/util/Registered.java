/*
 * Holds a value that can be set once and then read; of() creates the holder and sets it in one
 * step.
 */
package io.github.sylavo.automobility.util;

import java.util.Objects;

/** A game object set once during mod initialization; require() fails before that. */
public final class Registered<T> {
	/**
	 * Being volatile, a value set on one thread is visible to readers on other threads.
	 */
	private volatile T value;

	public static <T> Registered<T> of(T value) {
		Registered<T> result = new Registered<>();
		result.set(value);
		return result;
	}

	public void set(T value) {
		// A second set throws, even when it passes the same value.
		if (this.value != null) throw new IllegalStateException("Already registered");
		this.value = Objects.requireNonNull(value);
	}

	public T require() {
		T current = value;
		if (current == null) throw new IllegalStateException("Not registered yet");
		return current;
	}
}
