/*
 * Turns a vehicle's front, rear, turn-signal and reverse lamp faces into bounded point lights,
 * then answers lighting queries about the block cells around them. The `sources` method moves each
 * face through the chassis matrix into world space and marks it enabled (its footprint counts) and
 * active (it emits right now). The `candidates`, `divisions` and `enclose` methods use only
 * enabled lights to bound the work. The `color` method sums only active lights whose bit is set in
 * a caller's visibility mask. Bit i of that mask means `lights.get(i)`, so the list from `sources`
 * must keep its order between sampling and shading.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.automobile.light.Mx5PopupGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Small vehicle lamp sources and their bounded direct lighting. */
public final class VehicleSmallLampLighting {
	public static final int WHITE = 0x00FFF5DC;
	public static final int RED = 0x00FF2830;
	public static final int AMBER = 0x00FFAE24;
	public static final int REVERSE_WHITE = 0x00FFF8EE;
	public static final float MAX_INTENSITY = 0.30F;
	public static final int MAX_SOURCES = 10;
	private static final double MAX_LOCAL_SOURCE_DISTANCE = 8.0;

	/**
	 * All-zero budget: radius 0 makes `sources` return no lights, and maxCars 0 makes `candidates`
	 * return an empty set.
	 */
	private static final Budget ECONOMY = new Budget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	private static final Budget LIMITED = new Budget(2.5, 2, 2048, 512, 64, 512, 512, 160, 1024, 2, 48);
	private static final Budget BALANCED = new Budget(3.0, 2, 3072, 704, 88, 704, 704, 208, 1280, 2, 56);
	private static final Budget HIGH = new Budget(3.5, 3, 4096, 896, 112, 896, 896, 256, 1536, 3, 64);

	private VehicleSmallLampLighting() {
	}

	/**
	 * Quality names map one step down: POTATO gets the all-zero budget, ECONOMY gets LIMITED, and
	 * so on. A null quality throws NullPointerException.
	 */
	public static Budget budget(VehicleLightQuality quality) {
		return switch (Objects.requireNonNull(quality)) {
			case POTATO -> ECONOMY;
			case ECONOMY -> LIMITED;
			case BALANCED -> BALANCED;
			case HIGH -> HIGH;
		};
	}

	/** Three divisions within 1.6 blocks of an enabled source, two within 2.6, one farther. */
	public static int divisions(Budget budget, List<Light> lights, BlockPos cell) {
		// Only budgets with more than two divisions reach the distance test; the others return
		// their own count. If no light is enabled, the distance stays infinite and the result is
		// 1.
		if (budget.divisions <= 2) return budget.divisions;
		final Vec3 center = Vec3.atCenterOf(cell);
		double distance = Double.POSITIVE_INFINITY;
		for (Light light : lights) {
			if (light.enabled) distance = Math.min(distance, center.distanceToSqr(light.origin));
		}
		// Squared distances are compared with squared thresholds, so no square root is taken.
		// Example: nearest enabled source 2 blocks away gives 4, which is above 2.56 and at most
		// 6.76, so the result is 2.
		return distance <= 1.6 * 1.6 ? 3 : distance <= 2.6 * 2.6 ? 2 : 1;
	}

	/**
	 * Per-car caps plus the light radius, the subdivision level and the camera distance. The
	 * global methods multiply a per-car cap by maxCars; for example BALANCED allows 2 × 208 = 416
	 * patches in total.
	 */
	public record Budget(
			double radius, int maxCars, int maxCandidateVisits, int maxCandidates, int maxBlocks,
			int maxModelQuads, int maxTestedPatches, int maxPatches, int maxRays,
			int divisions, double maxCameraDistance
	) {
		public int maxGlobalPatches() {
			return maxCars * maxPatches;
		}

		public int maxGlobalRays() {
			return maxCars * maxRays;
		}

		public int maxGlobalCandidateVisits() {
			return maxCars * maxCandidateVisits;
		}
	}

	public enum Kind {
		FRONT_WHITE, REAR_RED, SIGNAL_AMBER, BRAKE_RED, REVERSE_WHITE
	}

	/**
	 * enabled means the lamp's footprint takes part in candidate cells, visibility rays and
	 * bounds; active means it adds color now. The constructor requires a unit normal (within
	 * 1e-5), a radius in (0, 3.5] and no active light that is not enabled.
	 */
	public record Light(Vec3 origin, Vec3 normal, double radius, Kind kind,
						boolean enabled, boolean active) {
		public Light {
			Objects.requireNonNull(origin);
			Objects.requireNonNull(normal);
			Objects.requireNonNull(kind);
			if (
					!origin.isFinite() || !normal.isFinite() || Math.abs(normal.lengthSqr() - 1) > 1.0E-5
							|| !Double.isFinite(radius) || radius <= 0 || radius > 3.5
			) {
				throw new IllegalArgumentException("Invalid bounded small lamp");
			}
			if (active && !enabled) throw new IllegalArgumentException("An inactive source footprint cannot emit light");
		}

		public int color() {
			return switch (kind) {
				case FRONT_WHITE -> WHITE;
				case REAR_RED, BRAKE_RED -> RED;
				case SIGNAL_AMBER -> AMBER;
				case REVERSE_WHITE -> REVERSE_WHITE;
			};
		}

		/**
		 * Returns 0 outside the radius, or when the point lies more than 0.04 behind the lamp
		 * plane. Otherwise it multiplies a smoothstep falloff, an angular factor and a per-kind
		 * strength. Example: radius 3 and distance 1.5 give t = 0.5 and falloff 1 − 0.25·2 = 0.5.
		 * On the lamp axis the angular factor is 1, so REAR_RED yields 0.5 × 1 × 0.18 = 0.09.
		 */
		public float potentialIntensity(Vec3 point) {
			Vec3 delta = point.subtract(origin);
			double distSq = delta.lengthSqr();
			if (!point.isFinite() || distSq >= radius * radius || delta.dot(normal) < -0.04) return 0;
			final double distance = Math.sqrt(distSq);
			final double t = distance / radius;
			final double falloff = 1 - t * t * (3 - 2 * t);
			// Angular factor reaches full strength once the cosine to the lamp normal is at least 0.6.
			final double cosine = distance < 1.0E-5 ? 1 : Math.max(0, delta.dot(normal) / distance);
			// A point level with the lamp plane or off to the side still gets 35% of the strength;
			// the factor rises linearly to 1 at cosine 0.6.
			double angular = 0.35 + 0.65 * Math.min(1, cosine / 0.60);
			final float strength = switch (kind) {
				case FRONT_WHITE -> 0.13F;
				case REAR_RED -> 0.18F;
				case SIGNAL_AMBER -> 0.24F;
				case BRAKE_RED -> 0.26F;
				case REVERSE_WHITE -> 0.18F;
			};
			return (float) (falloff * angular * strength);
		}

	}

	/**
	 * Overload with no reverse lamps and no popup pose.
	 */
	public static List<Light> sources(
			List<VehicleHeadlightLayout.LampFace> front,
			List<VehicleHeadlightLayout.LampFace> rear,
			VehicleTurnSignalLayout signals,
			Matrix4f chassis, Vec3 worldOrigin, VehicleLampSnapshot state, double radius
	) {
		return sources(front, rear, signals, List.of(), chassis, worldOrigin, state, radius);
	}

	/**
	 * Overload with no popup pose, so front lamps follow the snapshot's light mode.
	 */
	public static List<Light> sources(
			List<VehicleHeadlightLayout.LampFace> front,
			List<VehicleHeadlightLayout.LampFace> rear,
			VehicleTurnSignalLayout signals,
			List<VehicleHeadlightLayout.LampFace> reverse,
			Matrix4f chassis, Vec3 worldOrigin, VehicleLampSnapshot state, double radius
	) {
		return sources(front, rear, signals, reverse, chassis, worldOrigin, state, radius, null);
	}

	public static List<Light> sources(
			List<VehicleHeadlightLayout.LampFace> front,
			List<VehicleHeadlightLayout.LampFace> rear,
			VehicleTurnSignalLayout signals,
			List<VehicleHeadlightLayout.LampFace> reverse,
			Matrix4f chassis, Vec3 worldOrigin, VehicleLampSnapshot state, double radius,
			Mx5VisualPose popupPose
	) {
		// A zero radius, as in the all-zero budget, yields no sources. Any other radius outside
		// (0, 3.5] makes the Light constructor throw.
		if (radius == 0) return List.of();
		// Front, rear and reverse lists hold at most two faces each; the signal lists are not
		// limited here. `addFace` stops at MAX_SOURCES, so with many signal faces the reverse
		// lamps, added last, are the first to be dropped.
		if (front.size() > 2 || rear.size() > 2 || reverse.size() > 2) {
			throw new IllegalArgumentException("Too many lamp faces");
		}
		final List<Light> result = new ArrayList<>(MAX_SOURCES);
		// Without a popup pose, front lamps count only in POSITION mode. With one, each side (a
		// center x below 0 counts as left) uses its own lens mode and a chassis matrix moved by
		// that side's popup progress.
		if (popupPose == null) {
			add(result, front, chassis, worldOrigin, radius, Kind.FRONT_WHITE,
					state.lightMode() == VehicleLightMode.POSITION, state.lightMode() == VehicleLightMode.POSITION);
		} else {
			for (VehicleHeadlightLayout.LampFace lamp : front) {
				final boolean left = lamp.center().x < 0;
				final boolean position = popupPose.lensMode(left) == VehicleLightMode.POSITION;
				addFace(result, lamp, Mx5PopupGeometry.chassis(chassis, popupPose.progress(left)), worldOrigin, radius,
						Kind.FRONT_WHITE, position, position);
			}
		}
		// Rear lamps are enabled while braking or in any mode with position lights. Braking also
		// switches the kind to BRAKE_RED, whose strength 0.26 is above REAR_RED's 0.18.
		final boolean rearEnabled = state.brakeLit() || state.lightMode().hasPositionLights();
		add(result, rear, chassis, worldOrigin, radius, state.brakeLit() ? Kind.BRAKE_RED : Kind.REAR_RED, rearEnabled, rearEnabled);
		addSignals(result, signals.frontFaces(), chassis, worldOrigin, radius, state);
		addSignals(result, signals.rearFaces(), chassis, worldOrigin, radius, state);
		add(result, reverse, chassis, worldOrigin, radius, Kind.REVERSE_WHITE, state.reverseLit(), state.reverseLit());
		return List.copyOf(result);
	}

	private static void addSignals(
			List<Light> result, List<VehicleHeadlightLayout.LampFace> faces, Matrix4f chassis,
			Vec3 worldOrigin, double radius, VehicleLampSnapshot state
	) {
		for (VehicleHeadlightLayout.LampFace lamp : faces) {
			// A signal face is enabled under HAZARD or when its side matches LEFT or RIGHT, but is
			// active only in the lit blink phase. A dark blink phase therefore keeps its candidate
			// cells and visibility rays.
			final boolean side = state.signalMode() == VehicleSignalMode.HAZARD
					|| (VehicleTurnSignalLayout.isLeft(lamp)
							? state.signalMode() == VehicleSignalMode.LEFT
							: state.signalMode() == VehicleSignalMode.RIGHT);
			addFace(result, lamp, chassis, worldOrigin, radius, Kind.SIGNAL_AMBER, side, side && state.signalLit());
		}
	}

	/**
	 * Repeats the enablement rules of `sources` without building lights, returning true at the
	 * first enabled face that `supported` accepts. It tests faces in lamp space, before any
	 * chassis transform, and takes no radius or source cap into account.
	 */
	public static boolean hasEnabledFaces(
			List<VehicleHeadlightLayout.LampFace> front,
			List<VehicleHeadlightLayout.LampFace> rear,
			VehicleTurnSignalLayout signals,
			List<VehicleHeadlightLayout.LampFace> reverse,
			VehicleLampSnapshot state,
			Mx5VisualPose popup
	) {
		for (VehicleHeadlightLayout.LampFace lamp : front) {
			final boolean enabled = popup == null
					? state.lightMode() == VehicleLightMode.POSITION
					: popup.lensMode(lamp.center().x < 0) == VehicleLightMode.POSITION;
			if (enabled && supported(lamp)) return true;
		}
		if (state.brakeLit() || state.lightMode().hasPositionLights()) {
			for (VehicleHeadlightLayout.LampFace lamp : rear) if (supported(lamp)) return true;
		}
		if (state.reverseLit()) {
			for (VehicleHeadlightLayout.LampFace lamp : reverse) if (supported(lamp)) return true;
		}
		for (List<VehicleHeadlightLayout.LampFace> faces : List.of(signals.frontFaces(), signals.rearFaces())) {
			for (VehicleHeadlightLayout.LampFace lamp : faces) {
				final boolean enabled = state.signalMode() == VehicleSignalMode.HAZARD
						|| (VehicleTurnSignalLayout.isLeft(lamp)
								? state.signalMode() == VehicleSignalMode.LEFT
								: state.signalMode() == VehicleSignalMode.RIGHT);
				if (enabled && supported(lamp)) return true;
			}
		}
		return false;
	}

	private static boolean supported(VehicleHeadlightLayout.LampFace face) {
		// 64 is 8 squared: the same 8-block limit on the face center that `addFace` applies.
		return face.center().isFinite() && face.normal().isFinite() && face.center().lengthSqr() <= 64;
	}

	private static void add(
			List<Light> result, List<VehicleHeadlightLayout.LampFace> faces, Matrix4f chassis,
			Vec3 worldOrigin, double radius, Kind kind, boolean enabled, boolean active
	) {
		for (VehicleHeadlightLayout.LampFace lamp : faces) {
			addFace(result, lamp, chassis, worldOrigin, radius, kind, enabled, active);
		}
	}

	private static void addFace(
			List<Light> result, VehicleHeadlightLayout.LampFace lamp, Matrix4f chassis,
			Vec3 worldOrigin, double radius, Kind kind, boolean enabled, boolean active
	) {
		// Skip faces more than 8 blocks from the chassis origin.
		if (lamp.center().lengthSqr() > 64) return;
		// The face center is transformed into chassis space and then shifted by the world origin,
		// so the matrix covers only the vehicle's local pose.
		final Vec3 origin = new Vec3(chassis.transformPosition(lamp.center().toVector3f())).add(worldOrigin);
		// Normalized after the transform so a scaling matrix cannot break the Light constructor's
		// unit-length check.
		final Vec3 normal = new Vec3(chassis.transformDirection(lamp.normal().toVector3f())).normalize();
		// Faces whose transform gives non-finite values, or that arrive after MAX_SOURCES lights
		// exist, are skipped without error.
		if (origin.isFinite() && normal.isFinite() && result.size() < MAX_SOURCES) {
			result.add(new Light(origin, normal, radius, kind, enabled, active));
		}
	}

	public record CandidateSet(int visitedCells, boolean truncated, List<BlockPos> cells) {
		public CandidateSet {
			cells = List.copyOf(cells);
		}
	}

	/**
	 * Returns the cells within reach of an enabled source, ordered by squared distance
	 * to the nearest source and then by cell position.
	 */
	public static CandidateSet candidates(List<Light> lights, Budget budget) {
		// An empty set comes back before the source-count check, so an oversized list with no
		// enabled light does not throw.
		if (lights.isEmpty() || lights.stream().noneMatch(Light::enabled) || budget.maxCars == 0) {
			return new CandidateSet(0, false, List.of());
		}
		if (lights.size() > MAX_SOURCES) throw new IllegalArgumentException("Too many small lights");
		// Axis-aligned box that encloses the reach sphere of every enabled light; its floored
		// corners bound the cell scan.
		double minX = Double.POSITIVE_INFINITY;
		double minY = minX;
		double minZ = minX;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = maxX;
		double maxZ = maxX;
		for (Light light : lights) {
			if (!light.enabled) continue;
			minX = Math.min(minX, light.origin.x - light.radius);
			minY = Math.min(minY, light.origin.y - light.radius);
			minZ = Math.min(minZ, light.origin.z - light.radius);
			maxX = Math.max(maxX, light.origin.x + light.radius);
			maxY = Math.max(maxY, light.origin.y + light.radius);
			maxZ = Math.max(maxZ, light.origin.z + light.radius);
		}
		final List<Candidate> candidates = new ArrayList<>();
		int visited = 0;
		boolean truncated = false;
		// Cells are visited in x, then y, then z order, and the visit budget is checked before
		// each one. Truncation therefore cuts off cells with higher x first, not the farthest
		// cells; sorting happens only afterwards.
		scan:
		for (int x = floor(minX); x <= floor(maxX); x++) {
			for (int y = floor(minY); y <= floor(maxY); y++) {
				for (int z = floor(minZ); z <= floor(maxZ); z++) {
					if (visited >= budget.maxCandidateVisits) {
						truncated = true;
						break scan;
					}
					visited++;
					final BlockPos cell = new BlockPos(x, y, z);
					double minimum = Double.POSITIVE_INFINITY;
					for (Light light : lights) {
						if (!light.enabled) continue;
						// Per-axis gap from the origin to the cell's unit box, 0 when inside: for
						// example origin x 10.3 gives 1.7 against cell 12 and 0 against cell 10.
						// The sum of squares is the exact squared distance from the point to the
						// box.
						final double dx = axisDistance(light.origin.x, x);
						final double dy = axisDistance(light.origin.y, y);
						final double dz = axisDistance(light.origin.z, z);
						if (dx * dx + dy * dy + dz * dz <= light.radius * light.radius) {
							// Keep cells whose center, widened by half the normal's extent, is not behind the lamp.
							final Vec3 centerDelta = Vec3.atCenterOf(cell).subtract(light.origin);
							// Half the sum of the normal's absolute components is the largest
							// projection of a cell corner onto the normal. For example it is 0.5
							// for an axis normal and about 0.707 for a 45° normal, so a cell
							// counts if any corner could be in front.
							final double normalRadius =
									(Math.abs(light.normal.x) + Math.abs(light.normal.y) + Math.abs(light.normal.z)) * 0.5;
							if (centerDelta.dot(light.normal) + normalRadius >= -0.04) {
								// A cell's score is the squared distance from its center to the
								// nearest light that accepts it.
								minimum = Math.min(minimum, centerDelta.lengthSqr());
							}
						}
					}
					if (Double.isFinite(minimum)) candidates.add(new Candidate(cell, minimum));
				}
			}
		}
		// Ties are broken by x, y and z so equal scores always come out in the same order.
		candidates.sort(Comparator.comparingDouble(Candidate::score)
				.thenComparingInt(c -> c.cell.getX())
				.thenComparingInt(c -> c.cell.getY())
				.thenComparingInt(c -> c.cell.getZ()));
		// The set is also marked truncated when more cells passed than maxCandidates; only the
		// lowest-scoring ones are kept.
		if (candidates.size() > budget.maxCandidates) truncated = true;
		return new CandidateSet(visited, truncated,
				candidates.stream().limit(budget.maxCandidates).map(Candidate::cell).toList());
	}

	private static int floor(double value) {
		// Rejecting values at or above Integer.MAX_VALUE − 1 keeps every floor at or below
		// MAX_VALUE − 2. The scan's `x++` therefore cannot overflow and loop forever, and BlockPos
		// coordinates stay valid.
		if (!Double.isFinite(value) || value <= Integer.MIN_VALUE || value >= Integer.MAX_VALUE - 1) {
			throw new IllegalArgumentException("Out-of-world small-light coordinate");
		}
		return (int) Math.floor(value);
	}

	private static double axisDistance(double point, int cell) {
		return point < cell ? cell - point : point > cell + 1 ? point - (cell + 1) : 0;
	}

	private record Candidate(BlockPos cell, double score) {
	}

	public record Color(int rgb, float intensity) {
		public static final Color DARK = new Color(0, 0);
	}

	/**
	 * A ray counts as clear if nothing is hit, or if the hit lands within 0.01 blocks of the
	 * target. A hit on the receiving surface itself therefore does not block.
	 */
	static boolean unobstructed(HeadlightVisibilityCache visibility, Vec3 origin, Vec3 point) {
		final BlockHitResult hit = visibility.clip(origin, point);
		return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(point) < 1.0E-4;
	}

	/** Sums the visible active sources; returns the normalized color with its peak capped at MAX_INTENSITY. */
	public static Color color(List<Light> lights, Vec3 point, Vec3 surfaceNormal, int visibleSources) {
		double red = 0;
		double green = 0;
		double blue = 0;
		for (int i = 0; i < lights.size(); i++) {
			final Light light = lights.get(i);
			if (!light.active || (visibleSources & (1 << i)) == 0) continue;
			final float intensity = light.potentialIntensity(point);
			final Vec3 toLight = light.origin.subtract(point);
			// Lights at or behind the receiving surface's plane add nothing.
			if (intensity <= 0 || toLight.dot(surfaceNormal) <= 0) {
				continue;
			}
			final double incidence = Math.min(1, toLight.normalize().dot(surfaceNormal));
			// Incidence is scaled into 0.35–1, so grazing light keeps 35% of its intensity.
			final float receiverIntensity = intensity * (float) (0.35 + 0.65 * incidence);
			final int rgb = light.color();
			red += ((rgb >> 16) & 0xFF) / 255.0 * receiverIntensity;
			green += ((rgb >> 8) & 0xFF) / 255.0 * receiverIntensity;
			blue += (rgb & 0xFF) / 255.0 * receiverIntensity;
		}
		// The color is divided by its peak channel, so the brightest channel becomes 255 and the
		// brightness moves into the intensity. Example: sums (0.2, 0.1, 0) give rgb channels 255,
		// 128, 0 with intensity 0.2. Peaks above 0.30 are capped.
		final double peak = Math.max(red, Math.max(green, blue));
		// Sums below one 8-bit step give DARK instead of dividing by a tiny peak.
		if (peak < 1.0 / 255) return Color.DARK;
		final int rgb = channel(red / peak) << 16 | channel(green / peak) << 8 | channel(blue / peak);
		return new Color(rgb, (float) Math.min(MAX_INTENSITY, peak));
	}

	private static int channel(double fraction) {
		return Math.max(0, Math.min(255, (int) Math.round(fraction * 255)));
	}

	/** Expands the body bounds to cover the reach of every enabled source. */
	public static AABB enclose(AABB body, List<Light> lights) {
		double minX = body.minX;
		double minY = body.minY;
		double minZ = body.minZ;
		double maxX = body.maxX;
		double maxY = body.maxY;
		double maxZ = body.maxZ;
		for (Light light : lights) {
			if (!light.enabled) continue;
			minX = Math.min(minX, light.origin.x - light.radius);
			minY = Math.min(minY, light.origin.y - light.radius);
			minZ = Math.min(minZ, light.origin.z - light.radius);
			maxX = Math.max(maxX, light.origin.x + light.radius);
			maxY = Math.max(maxY, light.origin.y + light.radius);
			maxZ = Math.max(maxZ, light.origin.z + light.radius);
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}
}
