/*
 * Reads the protected wrapped-model field out of one exact wrapper block-state-model class by
 * reflection, but only when that class and its direct superclass both hash to pinned SHA-256
 * values. The contract, made of the exact class and its accessible field, is resolved once,
 * lazily, the first time supported needs it. If any check fails, the contract stays null, so
 * supported returns false and delegate returns null for every model. delegate hands the model,
 * field and value to the bindings builder and returns the inner model only if the builder accepts
 * it.
 */
package io.github.sylavo.automobility.client.lighting;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Reflective access to the wrapped model of Continuity's CTM block state model.
 * Only the exact class versions matching the pinned SHA-256 fingerprints are
 * supported; anything else fails closed.
 */
final class HeadlightPinnedCollectorWrappers {
    /**
     * Defaults to true; any property value other than "true" (case-insensitive) turns the whole
     * path off.
     */
    static final boolean ENABLED = Boolean.parseBoolean(System.getProperty(
        "automobility.experimental.continuityCollectorCertificate", "true"));

    private static final String CTM =
        "me.pepperbell.continuity.client.model.CtmBlockStateModel";
    private static final String BASE =
        "net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel";

    private static final String CTM_SHA =
        "18e7b9837215c9e8365d676c00b0c685fff369a0f048ebcbcb3659b52a5e0f16";
    private static final String BASE_SHA =
        "a44ce1c6cbb37b8ab6b7c685d72b1786112ded3d2caa2da9feae06bb7a4e1511";

    private record Contract(Class<?> exactType, Field delegate) {
    }

    /**
     * Holder idiom: CONTRACT is computed when Lazy is first touched. Because supported
     * short-circuits, the loading and hashing run only after a call with ENABLED true and a
     * non-null model.
     */
    private static final class Lazy {
        static final Contract CONTRACT = resolve();
    }

    private HeadlightPinnedCollectorWrappers() {
    }

    static boolean supported(Object model) {
        // Exact class equality rejects subclasses of the pinned type, even though they would
        // inherit the field.
        return ENABLED && model != null && Lazy.CONTRACT != null
            && model.getClass() == Lazy.CONTRACT.exactType;
    }

    static Object delegate(Object model, HeadlightDelegateBindings.Builder bindings)
            throws IllegalAccessException {
        if (!supported(model)) {
            return null;
        }

        Field delegate = Lazy.CONTRACT.delegate;
        Object value = delegate.get(model);
        return bindings.capture(model, delegate, value) ? value : null;
    }

    private static Contract resolve() {
        try {
            ClassLoader loader = HeadlightPinnedCollectorWrappers.class.getClassLoader();
            // Passing false for initialize loads the classes without running their static
            // initializers.
            Class<?> ctm = Class.forName(CTM, false, loader);
            Class<?> base = Class.forName(BASE, false, loader);
            Class<?> blockModel = Class.forName(
                "net.minecraft.client.renderer.block.dispatch.BlockStateModel", false, loader);
            Class<?> random = Class.forName("net.minecraft.util.RandomSource", false, loader);

            if (ctm.getSuperclass() != base
                    || !fingerprint(ctm, CTM_SHA) || !fingerprint(base, BASE_SHA)) {
                return null;
            }

            // getMethod also finds inherited public methods. Requiring the declaring class to be
            // the base rejects a pinned class that overrides collectParts.
            Method collector = ctm.getMethod("collectParts", random, List.class);
            if (collector.getDeclaringClass() != base) {
                return null;
            }

            Field delegate = base.getDeclaredField("wrapped");
            // The field must be an instance field, protected, and typed exactly as the block state
            // model class.
            if (delegate.getType() != blockModel || Modifier.isStatic(delegate.getModifiers())
                    || !Modifier.isProtected(delegate.getModifiers())) {
                return null;
            }

            delegate.setAccessible(true);
            return new Contract(ctm, delegate);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        }
    }

    static boolean fingerprint(Class<?> type, String expected) {
        if (type == null || expected == null) {
            return false;
        }

        // Builds the resource path from the binary name, for example a.b.C becomes /a/b/C.class.
        try (InputStream input = type.getResourceAsStream(
                '/' + type.getName().replace('.', '/') + ".class")) {
            if (input == null) {
                return false;
            }
            // Reads at most one byte past the 262,144-byte limit, so an oversized class file is
            // spotted and rejected without being read in full.
            byte[] bytes = input.readNBytes(262_145);
            if (bytes.length > 262_144) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // HexFormat.of() writes lowercase hex, so the pinned constants must be lowercase to
            // ever match.
            return HexFormat.of().formatHex(digest.digest(bytes)).equals(expected);
        } catch (IOException | NoSuchAlgorithmException | RuntimeException error) {
            return false;
        }
    }
}
