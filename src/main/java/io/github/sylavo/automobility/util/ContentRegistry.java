/*
 * Maps ids to content in insertion order. A second registration of the same id is rejected, and
 * unknown or null ids are answered with the fallback.
 */
package io.github.sylavo.automobility.util;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Content looked up by id, with a fallback for unknown or null ids. */
public final class ContentRegistry<T> {
	private final Map<Identifier, T> entries = new LinkedHashMap<>();
	private final T fallback;

	public ContentRegistry(T fallback) {
		this.fallback = fallback;
	}

	public void register(Identifier id, T value) {
		// putIfAbsent keeps the first value, so a duplicate throws without replacing it.
		if (entries.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate id " + id);
	}

	public T getOrDefault(Identifier id) {
		return id == null ? fallback : entries.getOrDefault(id, fallback);
	}
}
