/*
 * Decides whether an OBJ draw may take the custom path. The render type must be a plain entity
 * cutout, the last resource reload must have found only vanilla-pack core shader resources, and
 * Iris must be either not installed or idle, with no shader pack and no shadow pass. onReload sets
 * a shared volatile flag that permits reads, and the Iris lookup is resolved once, lazily, by
 * reflection. Each failure along the way answers false.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

final class ObjDrawCompatibility {
	/**
	 * Written by onReload and read by permits, possibly on different threads; false until a reload
	 * has passed the audit.
	 */
	private static volatile boolean vanillaShaderResources;

	private ObjDrawCompatibility() {
	}

	/**
	 * Short-circuit order means the Iris holder is first loaded only after the render type and
	 * shader checks both pass.
	 */
	static boolean permits(RenderType actualType) {
		return standardCutout(actualType)
				&& vanillaShaderResources
				&& IrisHolder.ACCESS.inactive();
	}

	static boolean standardCutout(RenderType actualType) {
		try {
			return actualType != null
					&& actualType.pipeline() == RenderPipelines.ENTITY_CUTOUT
					&& !actualType.isOutline()
					&& !actualType.hasBlending()
					&& !actualType.sortOnUpload();
		} catch (RuntimeException | LinkageError rejected) {
			return false;
		}
	}

	static void onReload(ResourceManager resources) {
		// Closed before looking; only a complete vanilla audit reopens it.
		vanillaShaderResources = false;
		try {
			var sources = new HashMap<Identifier, String>();
			// Keeps only minecraft-namespace shader stages, includes and JSON, recording the pack
			// id each resource came from.
			resources.listResources("shaders", id -> id.getNamespace().equals("minecraft")
					&& (id.getPath().endsWith(".vsh") || id.getPath().endsWith(".fsh")
					|| id.getPath().endsWith(".glsl") || id.getPath().endsWith(".json")))
					.forEach((id, resource) -> sources.put(id, resource.sourcePackId()));
			vanillaShaderResources = vanillaSources(sources);
		} catch (RuntimeException | LinkageError ignored) {
			// Any failure leaves the path closed.
		}
	}

	/**
	 * True only if both core entity shaders are present and every recorded resource came from the
	 * pack with id vanilla; an empty map fails on the missing keys.
	 */
	static boolean vanillaSources(Map<Identifier, String> sources) {
		var sourceSupport = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/entity.vsh");
		var fragmentSupport = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/entity.fsh");
		return sources.containsKey(sourceSupport)
				&& sources.containsKey(fragmentSupport)
				&& sources.values().stream().allMatch("vanilla"::equals);
	}

	/**
	 * Holder class, so the reflective Iris lookup runs on first use of ACCESS rather than when the
	 * outer class loads.
	 */
	private static final class IrisHolder {
		private static final IrisAccess ACCESS = IrisAccess.resolve();
	}

	record IrisAccess(boolean absent, Object api, Method inUse, Method shadow) {
		static IrisAccess resolve() {
			try {
				return resolve(FabricLoader.getInstance().isModLoaded("iris"), () -> {
					try {
						return Class.forName(
								"net.irisshaders.iris.api.v0.IrisApi",
								false,
								ObjDrawCompatibility.class.getClassLoader());
					} catch (ClassNotFoundException missing) {
						// Wrapped so the supplier can throw it; the resulting
						// IllegalStateException is caught in resolve and gives the closed result.
						throw new IllegalStateException(missing);
					}
				});
			} catch (RuntimeException | LinkageError rejected) {
				return new IrisAccess(false, null, null, null);
			}
		}

		static IrisAccess resolve(boolean installed, Supplier<Class<?>> apiType) {
			// Not installed gives absent true, which counts as inactive; installed but
			// unresolvable gives absent false with null handles, which counts as active.
			if (!installed) {
				return new IrisAccess(true, null, null, null);
			}
			try {
				var type = apiType.get();
				return new IrisAccess(
						false,
						type.getMethod("getInstance").invoke(null),
						type.getMethod("isShaderPackInUse"),
						type.getMethod("isRenderingShadowPass"));
			} catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
				return new IrisAccess(false, null, null, null);
			}
		}

		boolean inactive() {
			if (absent) {
				return true;
			}
			if (api == null || inUse == null || shadow == null) {
				return false;
			}
			try {
				// Both Iris queries must return false; a null result fails the unboxing and is
				// caught as false.
				return !(Boolean) inUse.invoke(api) && !(Boolean) shadow.invoke(api);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
				return false;
			}
		}
	}
}
