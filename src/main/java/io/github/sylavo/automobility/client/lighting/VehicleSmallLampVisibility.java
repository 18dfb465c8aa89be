/*
 * Casts line-of-sight rays from light sources to quad vertices and caches the result of each one
 * under a ray budget that runs for the life of the instance. The `sample` method finds which
 * source and vertex pairs could receive light, casts only the uncached ones, and only if all of
 * them fit in the remaining budget. It then builds per-vertex bitmasks for `color`. Cache keys use
 * the source's list index, so one instance needs the same light order on every call; nothing
 * resets the cache or the ray count.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.world.phys.Vec3;

/**
 * Caches per-source visibility rays for the four vertices of a quad,
 * within a fixed ray budget.
 */
public final class VehicleSmallLampVisibility {
	/**
	 * Same 1/255 floor below which `color` returns DARK, so pairs too faint to show never spend a
	 * ray.
	 */
	private static final float MIN_INTENSITY = 1 / 255F;
	private final int maxRays;
	private final BiPredicate<Vec3, Vec3> unobstructed;
	/**
	 * Keyed by source index and receiver position, so adjacent quads that share a vertex position
	 * reuse one ray.
	 */
	private final Map<Key, Boolean> visibility = new HashMap<>();
	private int rays;

	/**
	 * A limit of 0 is allowed; then any sample that needs a new ray returns null.
	 */
	public VehicleSmallLampVisibility(int maxRays, BiPredicate<Vec3, Vec3> unobstructed) {
		if (maxRays < 0) throw new IllegalArgumentException("Negative visibility ray limit");
		this.maxRays = maxRays;
		this.unobstructed = Objects.requireNonNull(unobstructed, "unobstructed");
	}

	/**
	 * Returns one source mask per vertex of a four-vertex face, or null if the
	 * rays still missing would exceed the remaining ray budget.
	 */
	public int[] sample(
			List<VehicleSmallLampLighting.Light> lights, Vec3[] points, Vec3 normal
	) {
		Objects.requireNonNull(lights, "lights");
		Objects.requireNonNull(points, "points");
		Objects.requireNonNull(normal, "normal");
		if (lights.size() > VehicleSmallLampLighting.MAX_SOURCES || points.length != 4) {
			throw new IllegalArgumentException("At most ten sources and exactly four vertices required");
		}
		if (!normal.isFinite() || !Double.isFinite(normal.lengthSqr()) || normal.lengthSqr() <= 0) {
			throw new IllegalArgumentException("Finite nonzero surface normal required");
		}
		for (VehicleSmallLampLighting.Light light : lights) Objects.requireNonNull(light, "light");
		for (Vec3 point : points) {
			Objects.requireNonNull(point, "point");
			if (!point.isFinite())
				throw new IllegalArgumentException("Finite receiver vertex required");
		}

		// Keeps a key only for pairs whose light is enabled (not necessarily active), bright
		// enough at the vertex, and in front of the surface.
		final Key[][] eligible = new Key[4][lights.size()];
		// Insertion order makes rays cast in a fixed sequence, and putIfAbsent casts one ray for
		// vertices that share a position.
		final Map<Key, Vec3> missing = new LinkedHashMap<>();
		for (int vertex = 0; vertex < 4; vertex++) {
			final Vec3 point = points[vertex];
			for (int source = 0; source < lights.size(); source++) {
				final VehicleSmallLampLighting.Light light = lights.get(source);
				if (!light.enabled() || light.potentialIntensity(point) < MIN_INTENSITY) continue;
				if (light.origin().subtract(point).dot(normal) > 0) {
					final Key key = new Key(source, point);
					eligible[vertex][source] = key;
					if (!visibility.containsKey(key))
						missing.putIfAbsent(key, light.origin());
				}
			}
		}
		// All or nothing: with 1280 allowed, 1278 spent and 3 missing, the call returns null,
		// spends no rays and caches nothing.
		if (missing.size() > maxRays - rays) return null;
		for (Map.Entry<Key, Vec3> request : missing.entrySet()) {
			final Key key = request.getKey();
			rays++;
			visibility.put(key, unobstructed.test(request.getValue(), key.receiver()));
		}

		final int[] masks = new int[4];
		for (int vertex = 0; vertex < 4; vertex++) {
			for (int source = 0; source < lights.size(); source++) {
				final Key key = eligible[vertex][source];
				if (key != null && Boolean.TRUE.equals(visibility.get(key))) {
					masks[vertex] |= 1 << source;
				}
			}
		}
		return masks;
	}

	/**
	 * Total rays cast over this instance's life, including those from earlier calls.
	 */
	public int rays() {
		return rays;
	}

	private record Key(int sourceIndex, Vec3 receiver) {
	}
}
