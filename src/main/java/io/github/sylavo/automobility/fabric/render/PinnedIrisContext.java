/*
 * Looks up Iris's API, pipeline manager, captured rendering state and immediate-state flags by
 * reflection once, then uses those handles to check shader passes and to save and restore per-draw
 * ids. resolve() builds the context, and any version mismatch or lookup failure leaves it
 * unavailable. capture() returns a Snapshot only when the exact shader pack is active in an
 * allowed pass; otherwise it returns null. Snapshots are compared with sameEpoch and
 * requireSamePass to decide whether retained geometry still matches the live pipeline and pass.
 * ids() and setIds() read and write the captured state so callers can put it back after drawing.
 */
package io.github.sylavo.automobility.fabric.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

// Experimental reflective access to Iris internals, pinned to Iris 1.11.4+mc26.2 and one shader pack.
// At resolution the field/method set must be complete; when it is absent or changed, the context is
// treated as if Iris were absent.
final class PinnedIrisContext {
    /**
     * Boolean.parseBoolean accepts only a case-insensitive "true", so any other value of the
     * property turns this off, and passAllowed then rejects shadow passes.
     */
    private static final boolean SHADOW_ENABLED = Boolean.parseBoolean(System.getProperty(
        "automobility.experimental.retainedShadow", "true"));
    /**
     * api is cleared whenever resolution fails; captured is the receiver for every state getter
     * and setter.
     */
    private Object api, captured;
    private Method inUse, shadow, pack, manager, pipeline, version, textures, entity, blockEntity, item, setEntity, setBlockEntity, setItem;
    private Field renderingBEs, renderingLevel, skipExtension;
    /**
     * Accepted by supportsFormat alongside the vanilla entity format.
     */
    private VertexFormat extendedEntity;

    /**
     * Always returns a context, never null; callers must check available() before using anything
     * else.
     */
    static PinnedIrisContext resolve() {
        PinnedIrisContext result = new PinnedIrisContext();
        try {
            Optional<ModContainer> installed = FabricLoader.getInstance().getModContainer("iris");
            // When Iris is missing or any other version is installed, every handle stays null.
            if (installed.isEmpty() || !"1.11.4+mc26.2".equals(installed.get().getMetadata().getVersion().getFriendlyString())) {
                return result;
            }
            ClassLoader loader = PinnedIrisContext.class.getClassLoader();
            // Passing false loads the class without running its static initializers.
            Class<?> apiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, loader);
            result.api = apiType.getMethod("getInstance").invoke(null);
            result.inUse = apiType.getMethod("isShaderPackInUse");
            result.shadow = apiType.getMethod("isRenderingShadowPass");

            Class<?> iris = Class.forName("net.irisshaders.iris.Iris", false, loader);
            result.pack = iris.getMethod("getCurrentPackName");
            result.manager = iris.getMethod("getPipelineManager");
            // The manager's return type supplies the pipeline methods, so that class never has to
            // be named.
            Class<?> pm = result.manager.getReturnType();
            result.pipeline = pm.getMethod("getPipelineNullable");
            result.version = pm.getMethod("getVersionCounterForSodiumShaderReload");

            Class<?> state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState", false, loader);
            result.captured = state.getField("INSTANCE").get(null);
            result.entity = state.getMethod("getCurrentRenderedEntity");
            result.blockEntity = state.getMethod("getCurrentRenderedBlockEntity");
            result.item = state.getMethod("getCurrentRenderedItem");
            result.setEntity = state.getMethod("setCurrentEntity", int.class);
            result.setBlockEntity = state.getMethod("setCurrentBlockEntity", int.class);
            result.setItem = state.getMethod("setCurrentRenderedItem", int.class);
            result.textures = state.getMethod("getTextureReloadCount");

            Class<?> immediate = Class.forName("net.irisshaders.iris.vertices.ImmediateState", false, loader);
            result.renderingBEs = immediate.getField("isRenderingBEs");
            result.renderingLevel = immediate.getField("isRenderingLevel");
            result.skipExtension = immediate.getField("skipExtension");

            Class<?> formats = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats", false, loader);
            result.extendedEntity = (VertexFormat) formats.getField("ENTITY").get(null);
            // The vertex sizes in bytes must match the expected layouts; otherwise the context is
            // disabled even though all handles were found.
            if (result.extendedEntity.getVertexSize() != 56 || DefaultVertexFormat.ENTITY.getVertexSize() != 36) {
                result.api = null;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
            result.api = null;
        }
        return result;
    }

    /**
     * api stays non-null only when every step of resolve succeeded, because any failure clears it.
     */
    boolean available() {
        return api != null && captured != null && textures != null && renderingLevel != null;
    }

    /**
     * Throws IllegalStateException when the context is unavailable or when the current shadow-pass
     * flag differs from the expected one.
     */
    void requirePass(boolean expectedShadowPass) {
        try {
            if (!available() || (Boolean) shadow.invoke(api) != expectedShadowPass) {
                throw new IllegalStateException("Retained geometry escaped or lost its captured Iris pass");
            }
        } catch (ReflectiveOperationException | LinkageError rejected) {
            throw new IllegalStateException("Cannot verify the captured Iris pass", rejected);
        }
    }

    Snapshot capture() {
        if (!available()) {
            return null;
        }
        try {
            boolean shadowPass = (Boolean) shadow.invoke(api);
            // All of these are required: a pack is in use, the pass is allowed, level rendering is
            // on, and skipExtension holds a ThreadLocal whose value is exactly FALSE. A null value
            // fails the last check. For example, a shadow pass with the property set to false
            // fails passAllowed and yields null.
            if (!(Boolean) inUse.invoke(api) || !passAllowed(SHADOW_ENABLED, shadowPass)
                || !renderingLevel.getBoolean(null) || skipExtension == null
                || !(skipExtension.get(null) instanceof ThreadLocal<?> extension)
                || !Boolean.FALSE.equals(extension.get())) {
                return null;
            }
            // Both getters are static, hence the null receivers; any other pack name rejects the
            // capture.
            Object selected = pack.invoke(null);
            if (!"ComplementaryUnbound_r5.9 + EuphoriaPatches_1.10.0".equals(selected)) {
                return null;
            }
            Object pm = manager.invoke(null);
            Object active = pipeline.invoke(pm);
            if (active == null) {
                return null;
            }
            // Records the identities of the manager and pipeline, the reload counters, the current
            // ids and the pass, for later comparison in sameEpoch.
            return new Snapshot(pm, active, (Integer) version.invoke(pm), (Integer) textures.invoke(captured),
                ids(), shadowPass);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError rejected) {
            return null;
        }
    }

    boolean supportsFormat(VertexFormat format) {
        return format == extendedEntity || format == DefaultVertexFormat.ENTITY;
    }

    /**
     * The handles are null on an unavailable context, so calling this without checking available()
     * throws.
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
     * If a setter fails partway, the values already written stay applied.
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

    record Ids(int entity, int blockEntity, int item, boolean renderingBEs) {
    }

    /**
     * A normal pass is always allowed; a shadow pass is allowed only when enabled, so (false,
     * true) gives false and (false, false) gives true.
     */
    static boolean passAllowed(boolean enabled, boolean shadowPass) {
        return !shadowPass || enabled;
    }

    record Snapshot(Object manager, Object pipeline, int version, int textures, Ids ids,
                    boolean shadowPass) {
        void requireSamePass(Snapshot other) {
            if (shadowPass != other.shadowPass) {
                throw new IllegalStateException("Retained geometry escaped its captured Iris pass");
            }
        }

        /**
         * Manager and pipeline are compared by identity; a shader reload, a texture reload or a
         * different pass breaks equality. Ids are not compared.
         */
        boolean sameEpoch(Snapshot other) {
            return manager == other.manager && pipeline == other.pipeline
                && version == other.version && textures == other.textures
                && shadowPass == other.shadowPass;
        }
    }
}
