/*
 * Resolves reflective handles into one exact version of the Iris shader mod and reads its state
 * through them. resolve nulls api on every failure path, so available() is true only when
 * resolution ran to the end and the vertex-size check passed. capture returns a Snapshot of the
 * pipeline manager, active pipeline, reload counters and current rendered-object ids only under
 * one narrow set of shader conditions. Snapshot.sameEpoch compares everything except the ids,
 * which callers compare separately through Ids equality.
 */
package io.github.sylavo.automobility.client.lighting.direct;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

final class DirectPinnedIris {
	private Object api, captured;
	private Method inUse, shadow, pack, manager, pipeline, version, textures, entity,
		blockEntity, item, setEntity, setBlockEntity, setItem;
	private Field renderingBEs, renderingLevel, skipExtension;
	private VertexFormat extendedEntity;

	/**
	 * Never throws for reflective, runtime or linkage failures; a version mismatch returns early
	 * with every handle null.
	 */
	static DirectPinnedIris resolve() {
		var result = new DirectPinnedIris();
		try {
			var installed = FabricLoader.getInstance().getModContainer("iris");
			if (installed.isEmpty()
			    || !"1.11.4+mc26.2".equals(installed.get().getMetadata().getVersion().getFriendlyString())) return result;
			var loader = DirectPinnedIris.class.getClassLoader();
			// initialize=false loads each class without running its static initialisers.
			var apiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, loader);
			result.api = apiType.getMethod("getInstance").invoke(null);
			result.inUse = apiType.getMethod("isShaderPackInUse");
			result.shadow = apiType.getMethod("isRenderingShadowPass");
			var iris = Class.forName("net.irisshaders.iris.Iris", false, loader);
			result.pack = iris.getMethod("getCurrentPackName");
			result.manager = iris.getMethod("getPipelineManager");
			// The manager's type is taken from the getter's return type instead of being named.
			var pm = result.manager.getReturnType();
			result.pipeline = pm.getMethod("getPipelineNullable");
			result.version = pm.getMethod("getVersionCounterForSodiumShaderReload");
			var state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState", false, loader);
			result.captured = state.getField("INSTANCE").get(null);
			result.entity = state.getMethod("getCurrentRenderedEntity");
			result.blockEntity = state.getMethod("getCurrentRenderedBlockEntity");
			result.item = state.getMethod("getCurrentRenderedItem");
			result.setEntity = state.getMethod("setCurrentEntity", int.class);
			result.setBlockEntity = state.getMethod("setCurrentBlockEntity", int.class);
			result.setItem = state.getMethod("setCurrentRenderedItem", int.class);
			result.textures = state.getMethod("getTextureReloadCount");
			var immediate = Class.forName("net.irisshaders.iris.vertices.ImmediateState", false, loader);
			result.renderingBEs = immediate.getField("isRenderingBEs");
			result.renderingLevel = immediate.getField("isRenderingLevel");
			result.skipExtension = immediate.getField("skipExtension");
			var formats = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats", false, loader);
			result.extendedEntity = (VertexFormat) formats.getField("ENTITY").get(null);
			// The extended format must be 56 bytes per vertex, matching DirectAdmission.STRIDE,
			// and the vanilla entity format 36; otherwise the whole helper is disabled.
			if (result.extendedEntity.getVertexSize() != 56 || DefaultVertexFormat.ENTITY.getVertexSize() != 36) {
				result.api = null;
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
			result.api = null;
		}
		return result;
	}

	boolean available() {
		return api != null && captured != null && textures != null && renderingLevel != null;
	}

	/**
	 * Returns null unless a shader pack is in use, the shadow pass is not running, the
	 * level-rendering flag is set, the extension skip flag is false, the pack name equals one
	 * exact string and a pipeline is active. Any reflective failure also gives null.
	 */
	Snapshot capture() {
		if (!available()) return null;
		try {
			if (!(Boolean) inUse.invoke(api)) return null;
			if ((Boolean) shadow.invoke(api)) return null;
			if (!renderingLevel.getBoolean(null)) return null;
			// The field must hold a ThreadLocal whose value for this thread is exactly
			// Boolean.FALSE; a null or TRUE value refuses.
			if (skipExtension == null || !(skipExtension.get(null) instanceof ThreadLocal<?> extension)
			    || !Boolean.FALSE.equals(extension.get())) return null;
			var selected = pack.invoke(null);
			if (!"ComplementaryUnbound_r5.9 + EuphoriaPatches_1.10.0".equals(selected)) return null;
			var pm = manager.invoke(null);
			var active = pipeline.invoke(pm);
			if (active == null) return null;
			// A null counter would throw on unboxing, which the RuntimeException catch turns into
			// null; a failure inside ids() is caught the same way.
			return new Snapshot(pm, active, (Integer) version.invoke(pm), (Integer) textures.invoke(captured), ids());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
			return null;
		}
	}

	boolean supportsFormat(VertexFormat format) {
		return format == extendedEntity || format == DefaultVertexFormat.ENTITY;
	}

	boolean isExtendedEntity(VertexFormat format) {
		// Checks identity with the resolved format and its 56-byte size.
		return format == extendedEntity && format.getVertexSize() == 56;
	}

	boolean renderingLevel() throws IllegalAccessException { return renderingLevel.getBoolean(null); }
	void setRenderingLevel(boolean value) throws IllegalAccessException { renderingLevel.setBoolean(null, value); }

	/**
	 * Failures are wrapped unchecked, so callers outside capture see an IllegalStateException.
	 */
	Ids ids() {
		try {
			return new Ids((Integer) entity.invoke(captured), (Integer) blockEntity.invoke(captured),
				(Integer) item.invoke(captured), renderingBEs.getBoolean(null));
		} catch (ReflectiveOperationException rejected) {
			throw new IllegalStateException("Pinned Iris context read failed", rejected);
		}
	}

	/**
	 * Writes in a fixed order; a failure part-way leaves the earlier values already set.
	 */
	void setIds(Ids ids) {
		try {
			setEntity.invoke(captured, ids.entity());
			setBlockEntity.invoke(captured, ids.blockEntity());
			setItem.invoke(captured, ids.item());
			renderingBEs.setBoolean(null, ids.renderingBEs());
		} catch (ReflectiveOperationException rejected) {
			throw new IllegalStateException("Pinned Iris context restore failed", rejected);
		}
	}

	record Ids(int entity, int blockEntity, int item, boolean renderingBEs) {}
	record Snapshot(Object manager, Object pipeline, int version, int textures, Ids ids) {
		/**
		 * Manager and pipeline are compared by reference and the counters by value; ids are left
		 * out, so two snapshots can share an epoch while their ids differ.
		 */
		boolean sameEpoch(Snapshot other) {
			return manager == other.manager
			    && pipeline == other.pipeline
			    && version == other.version
			    && textures == other.textures;
		}
	}
}
