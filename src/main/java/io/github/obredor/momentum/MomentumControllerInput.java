/*
 * Holds one swappable static source of controller cruise actions. poll delegates to it and
 * substitutes an all-false snapshot for null, so callers never receive null.
 */
package io.github.obredor.momentum;

import java.util.Objects;

/**
 * Pluggable source of controller cruise actions. By default, and whenever the
 * installed source returns null, an empty snapshot is reported.
 */
public final class MomentumControllerInput {
    public record ActionSnapshot(
            boolean cruiseToggle,
            boolean cruiseIncrease,
            boolean cruiseDecrease,
            boolean cruiseResume
    ) {}

    @FunctionalInterface
    public interface ActionSource {
        ActionSnapshot poll();
    }

    private static final ActionSnapshot NONE =
            new ActionSnapshot(false, false, false, false);
    /**
     * The default source reports no actions until install replaces it.
     */
    private static ActionSource source = () -> NONE;

    private MomentumControllerInput() {}

    public static ActionSnapshot poll() {
        ActionSnapshot snapshot = source.poll();
        return snapshot == null ? NONE : snapshot;
    }

    public static ActionSnapshot none() {
        return NONE;
    }

    public static void install(ActionSource nextSource) {
        // Null is rejected here, so poll can call source without a check.
        source = Objects.requireNonNull(nextSource, "nextSource");
    }

    /**
     * Restores the default empty source; package-private for test isolation.
     */
    static void resetForTests() {
        source = () -> NONE;
    }
}
