/*
 * Decides whether to apply a temporal anti-aliasing jitter correction to a submitted pose, and
 * reports Iris shadow-pass and shader-pack state. Iris members are resolved once by reflection
 * into two holders. apply walks a fixed chain of gates: shaders in use, not a shadow pass, pack
 * present, pack verified against a pinned digest, options acceptable and TAA on. Only after all of
 * them does it read Iris's frame counter and captured gbuffer matrices and hand them to
 * HeadlightProjectionJitter. Each result is recorded in a volatile Status that status() and
 * diagnosticSnapshot() read. Pack verification is cached by pack identity and name, so hashing
 * reruns only when the active pack changes.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.Automobility;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/// Applies the one pinned Complementary pack's TAA jitter only to the exact
/// read-only shader matrices that main terrain and entities are already using.
/// Euphoria is admissible only as that same Complementary TAA clock; its camera,
/// world, and vertex-distortion features must remain off.
public final class ComplementaryTemporalProjection {
	/**
	 * Unlike Boolean.getBoolean, this defaults to true when the property is absent. Any value
	 * other than "true" (case ignored) turns it off.
	 */
	private static final boolean EUPHORIA_ENABLED = Boolean.parseBoolean(
			System.getProperty("automobility.experimental.euphoriaTemporal",
					"true"));

	public record Status(
			boolean active,
			String reason,
			int frameCounter,
			int width,
			int height,
			float ndcX,
			float ndcY
	) {
	}

	private static final String EUPHORIA_NAME =
			"ComplementaryUnbound_r5.9 + EuphoriaPatches_1.10.0";

	/// SHA-256 digests of the pinned shader-pack archives, keyed by file name.
	private static final java.util.Map<String, String> PACK_PINS = java.util.Map.of(
			"ComplementaryUnbound_r5.9.zip",
			"8b7a55b4303ca5ef47a42948ca27435857a70bb0d4f40d4f81096deb1afe1344",
			"ComplementaryUnbound_r5.9.3.zip",
			"98ac741dee294d2a3c82d153349148c3bb7fb688c30eb3b49c3b9ac37e968c5a"
	);

	private static final IrisAccess IRIS = IrisAccess.resolve();
	private static final ShadowAccess SHADOW = ShadowAccess.resolve();
	/**
	 * A weak reference, so holding the last checked pack never keeps a replaced pack object alive;
	 * a cleared reference also forces re-verification.
	 */
	private static WeakReference<Object> checkedPack = new WeakReference<>(null);
	private static String checkedName = "";
	private static boolean verifiedPack;
	private static volatile Status status = new Status(
			false, "not_checked", -1, 0, 0, 0, 0
	);
	/**
	 * Bit n is set once a correction happens on a frame whose counter mod 8 equals n.
	 */
	private static int correctedPhaseMask;
	private static long correctedBatches;
	private static final AtomicBoolean SHADOW_WARNING = new AtomicBoolean();

	private ComplementaryTemporalProjection() {
	}

	public static Status status() {
		return status;
	}

	public static String diagnosticSnapshot() {
		return "euphoriaEnabled=" + EUPHORIA_ENABLED
				+ " phaseMask=" + correctedPhaseMask
				+ " correctedBatches=" + correctedBatches
				+ " status=" + status;
	}

	public static boolean isShadowPass() {
		// Both SHADOW and API_UNAVAILABLE count as shadow here, so callers suppress work whenever
		// the pass can't be confirmed as MAIN.
		return passState() != VehicleRenderPassPolicy.Pass.MAIN;
	}

	/// Classifies the current pass through Iris's public shadow-pass query.
	/// When Iris is installed but that query can't be resolved, the pass is
	/// reported as unavailable and a warning is logged once.
	public static VehicleRenderPassPolicy.Pass passState() {
		if (!SHADOW.present) {
			return VehicleRenderPassPolicy.Pass.MAIN;
		}
		// A failed reflective call leaves shadow null, and evaluate then decides the pass from the
		// flags alone.
		Boolean shadow = null;
		if (SHADOW.pass != null) {
			try {
				shadow = (Boolean) SHADOW.pass.invoke(SHADOW.api);
			} catch (ReflectiveOperationException | RuntimeException
					| LinkageError ignored) {
			}
		}
		var result = VehicleRenderPassPolicy.evaluate(
				true, SHADOW.pass != null, shadow
		);
		if (result == VehicleRenderPassPolicy.Pass.API_UNAVAILABLE
				&& SHADOW_WARNING.compareAndSet(false, true)) {
			Automobility.LOG.warn(
					"Iris public shadow-pass API unavailable; headlight "
							+ "surface projections and cones are suppressed. "
							+ "See Automobility renderer details."
			);
		}
		return result;
	}

	public static String shaderPackState() {
		if (!SHADOW.present) {
			return "absent";
		}
		if (SHADOW.api == null) {
			return "unavailable";
		}
		try {
			// The IrisApi class is looked up again on each call; initialize=false avoids running
			// its static initializers.
			var api = Class.forName(
					"net.irisshaders.iris.api.v0.IrisApi", false,
					ComplementaryTemporalProjection.class.getClassLoader()
			);
			return (boolean) api.getMethod("isShaderPackInUse")
					.invoke(SHADOW.api) ? "active" : "inactive";
		} catch (ReflectiveOperationException | RuntimeException
				| LinkageError ignored) {
			return "unavailable";
		}
	}

	public static String shaderPackName() {
		// The name is read only while a pack is reported active, so inactive, absent or
		// unavailable states all give "".
		if (IRIS == null || !"active".equals(shaderPackState())) {
			return "";
		}
		try {
			var name = IRIS.currentPackName.invoke(null);
			return name instanceof String text ? text : "";
		} catch (ReflectiveOperationException | RuntimeException
				| LinkageError ignored) {
			return "";
		}
	}

	private record ShadowAccess(
			boolean present,
			Object api,
			java.lang.reflect.Method pass
	) {
		private static ShadowAccess resolve() {
			var present = FabricLoader.getInstance().isModLoaded("iris");
			// The result always reports whether Iris is loaded. When the API class or its methods
			// can't be found, api and pass stay null and passState reports the API as unavailable.
			if (!present) return new ShadowAccess(false, null, null);
			try {
				var api = Class.forName(
						"net.irisshaders.iris.api.v0.IrisApi", false,
						ComplementaryTemporalProjection.class.getClassLoader()
				);
				return new ShadowAccess(
						true, api.getMethod("getInstance").invoke(null),
						api.getMethod("isRenderingShadowPass")
				);
			} catch (ReflectiveOperationException | RuntimeException
					| LinkageError rejected) {
				return new ShadowAccess(true, null, null);
			}
		}
	}

	public static Matrix4f apply(Matrix4fc submittedPose) {
		if (IRIS == null) {
			return unchanged(submittedPose, "iris_unavailable");
		}
		try {
			// Clearing the cache here means that turning shaders back on re-verifies the pack,
			// even if it is the same object.
			if (!(boolean) IRIS.packInUse.invoke(IRIS.api)) {
				checkedPack.clear();
				verifiedPack = false;
				return unchanged(submittedPose, "shaders_inactive");
			}
			if ((boolean) IRIS.shadowPass.invoke(IRIS.api)) {
				// Shadow passes get a plain copy, and status is left as it was, so diagnostics
				// keep showing the last main-pass result.
				return new Matrix4f(submittedPose);
			}
			var optionalPack = (Optional<?>) IRIS.currentPack.invoke(null);
			var pack = optionalPack.orElse(null);
			var name = (String) IRIS.currentPackName.invoke(null);
			if (pack == null) {
				return unchanged(submittedPose, "pack_unavailable");
			}
			// Identity comparison: a newly loaded pack object under the same name still triggers
			// re-hashing.
			if (checkedPack.get() != pack || !checkedName.equals(name)) {
				checkedPack = new WeakReference<>(pack);
				checkedName = name == null ? "" : name;
				verifiedPack = verifyPack(
						name, (Path) IRIS.shaderpacksDirectory.invoke(null)
				);
			}
			if (!verifiedPack) {
				return unchanged(submittedPose, "pack_not_pinned");
			}

			var options = IRIS.packOptions.invoke(pack);
			var values = IRIS.optionValues.invoke(options);
			var euphoria = EUPHORIA_NAME.equals(name);
			// A missing boolean accessor counts as a rejection, as does any one of the three
			// options being on.
			if (euphoria && (IRIS.booleanValue == null || (boolean) IRIS.booleanValue.invoke(
					values, "MIRROR_DIMENSION") || (boolean) IRIS.booleanValue.invoke(
					values, "WORLD_CURVATURE") || (boolean) IRIS.booleanValue.invoke(
					values, "WAVE_EVERYTHING"))) {
				return unchanged(
						submittedPose, "euphoria_distortion_or_options_rejected"
				);
			}
			var taa = option(values, "TAA_DEFINE");
			var detail = option(values, "DETAIL_QUALITY");
			var jitter = option(values, "TAA_JITTER");
			// TAA counts as on when TAA_DEFINE is 1, or when it is -1 and DETAIL_QUALITY is at
			// least 2. For example, taa=-1 and detail=1 gives taa_disabled, while taa=-1, detail=3
			// and jitter=1 continues. A jitter of 0 always disables.
			if ((taa != 1 && !(taa == -1 && detail >= 2)) || jitter == 0) {
				return unchanged(submittedPose, "taa_disabled");
			}

			var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			var frame = IRIS.counter.getAsInt();
			var offset = HeadlightProjectionJitter.offset(
					frame, jitter, target.width, target.height
			);
			var projection = new Matrix4f(
					(Matrix4fc) IRIS.projection.invoke(IRIS.captured)
			);
			var view = new Matrix4f(
					(Matrix4fc) IRIS.modelView.invoke(IRIS.captured)
			);
			var corrected = HeadlightProjectionJitter.apply(
					submittedPose, projection, view, offset, true
			);
			// floorMod keeps negative counters in 0..7. For example, frame 13 sets bit 5 (value
			// 32).
			correctedPhaseMask |= 1 << Math.floorMod(frame, 8);
			correctedBatches++;
			status = new Status(
					true,
					euphoria ? "pinned_euphoria_taa"
							: "pinned_complementary_taa",
					frame, target.width, target.height, offset.x(), offset.y()
			);
			return corrected;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return unchanged(submittedPose, "iris_state_rejected");
		}
	}

	private static int option(Object values, String name)
			throws ReflectiveOperationException {
		// Values come back as strings and are parsed as integers, so an option must hold an
		// integer literal.
		return Integer.parseInt((String) IRIS.stringValue.invoke(values, name));
	}

	private static Matrix4f unchanged(Matrix4fc pose, String reason) {
		// A new Status is built only when the state actually changes, so repeated rejections for
		// the same reason reuse the current object.
		if (status.active() || !status.reason().equals(reason)) {
			status = new Status(false, reason, -1, 0, 0, 0, 0);
		}
		// Always a fresh copy, so callers may mutate the result without touching the submitted
		// pose.
		return new Matrix4f(pose);
	}

	private static boolean verifyPack(String name, Path directory) {
		// A null or unlisted name has no archive digest and can only pass through the
		// unpacked-tree branch below.
		final var expectedHash = name == null ? null : PACK_PINS.get(name);
		if (directory == null) {
			return false;
		}
		// Pinned single-file archives are verified by SHA-256; the unpacked
		// Euphoria tree, which has no archive digest, is checked by
		// PinnedShaderTree.
		if (expectedHash == null) {
			if (!EUPHORIA_ENABLED || !EUPHORIA_NAME.equals(name)) {
				return false;
			}
			var root = directory.toAbsolutePath().normalize();
			// Normalizing and then checking startsWith rejects names containing ".." that would
			// resolve outside the shaderpacks directory.
			var pack = root.resolve(name).normalize();
			return pack.startsWith(root) && PinnedShaderTree.matches(
					pack.resolve("shaders"), 620, 9_584_012L,
					"798e126db05b8b1f81ce78b453efcf5247b46a7cc2f410aacec61c6ee543f3f4"
			);
		}
		try {
			final var shaderDirectory = directory.toAbsolutePath().normalize();
			final var zip = shaderDirectory.resolve(name).normalize();
			if (!zip.startsWith(shaderDirectory) || !Files.isRegularFile(zip)) return false;
			var digest = MessageDigest.getInstance("SHA-256");
			try (var input = Files.newInputStream(zip)) {
				// Streams the archive in 32 KiB chunks, so the whole file is never held in memory.
				var buffer = new byte[32 * 1024];
				int count;
				while ((count = input.read(buffer)) != -1) {
					digest.update(buffer, 0, count);
				}
			}
			// HexFormat.of() produces lowercase hex, which matches the lowercase pins in
			// PACK_PINS.
			return expectedHash.equals(
					HexFormat.of().formatHex(digest.digest())
			);
		} catch (Exception ignored) {
			// Unreadable files and a missing digest algorithm both count as unverified, not as
			// errors.
			return false;
		}
	}

	private record IrisAccess(
			Object api, java.lang.reflect.Method packInUse,
			java.lang.reflect.Method shadowPass,
			java.lang.reflect.Method currentPack,
			java.lang.reflect.Method currentPackName,
			java.lang.reflect.Method shaderpacksDirectory,
			java.lang.reflect.Method packOptions,
			java.lang.reflect.Method optionValues,
			java.lang.reflect.Method stringValue,
			java.lang.reflect.Method booleanValue, Object captured,
			java.lang.reflect.Method projection,
			java.lang.reflect.Method modelView,
			java.util.function.IntSupplier counter
	) {
		private static IrisAccess resolve() {
			try {
				final var loader = ComplementaryTemporalProjection.class.getClassLoader();
				var api = Class.forName(
						"net.irisshaders.iris.api.v0.IrisApi", false, loader
				);
				var iris = Class.forName(
						"net.irisshaders.iris.Iris", false, loader
				);
				var pack = Class.forName(
						"net.irisshaders.iris.shaderpack.ShaderPack", false, loader
				);
				var options = Class.forName(
						"net.irisshaders.iris.shaderpack.option.ShaderPackOptions",
						false, loader
				);
				var values = Class.forName(
						"net.irisshaders.iris.shaderpack.option.values.OptionValues",
						false, loader
				);
				var captured = Class.forName(
						"net.irisshaders.iris.uniforms.CapturedRenderingState", false, loader
				);
				var time = Class.forName(
						"net.irisshaders.iris.uniforms.SystemTimeUniforms", false, loader
				);
				return new IrisAccess(
						api.getMethod("getInstance").invoke(null),
						api.getMethod("isShaderPackInUse"),
						api.getMethod("isRenderingShadowPass"),
						iris.getMethod("getCurrentPack"),
						iris.getMethod("getCurrentPackName"),
						iris.getMethod("getShaderpacksDirectory"),
						pack.getMethod("getShaderPackOptions"),
						options.getMethod("getOptionValues"),
						values.getMethod("getStringValueOrDefault", String.class),
						optionalBooleanValue(values),
						captured.getField("INSTANCE").get(null),
						captured.getMethod("getGbufferProjection"),
						captured.getMethod("getGbufferModelView"),
						(java.util.function.IntSupplier) time.getField("COUNTER").get(null)
				);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
				// If any required class, method or field is missing, the whole holder is null, and
				// apply then always returns iris_unavailable.
				return null;
			}
		}

		private static java.lang.reflect.Method optionalBooleanValue(Class<?> values) {
			try {
				return values.getMethod("getBooleanValueOrDefault", String.class);
			} catch (NoSuchMethodException unavailable) {
				// Only this accessor is optional; without it the EUPHORIA_NAME pack is rejected in
				// apply, while other pinned packs are unaffected.
				return null;
			}
		}
	}
}
