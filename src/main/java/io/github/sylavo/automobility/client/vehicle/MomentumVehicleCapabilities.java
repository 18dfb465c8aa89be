/*
 * Reaches an optional addon purely through reflection, so this mod works whether or not the addon
 * is installed. Two adapters are built lazily on first use and cache Method and Field handles: one
 * for cruise control, configuration and driving model, the other for driving presets. Each public
 * entry point gets its adapter and invokes the cached handles. On any reflective, runtime or
 * linkage failure it nulls that adapter, logs a warning, and returns an empty or neutral result.
 * The attempted flags are never reset, so a failed adapter stays disabled from then on.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Optional reflective bridge to the Momentum addon; any failure disables the integration. */
public final class MomentumVehicleCapabilities {
    /**
     * The attempted flags make each constructor run at most once; after a failure the adapter
     * stays null.
     */
    private static boolean attempted;
    private static Adapter adapter;
    private static boolean drivingAttempted;
    private static DrivingAdapter drivingAdapter;

    private MomentumVehicleCapabilities() {}

    /**
     * Returns empty when the addon is unavailable or the read fails, and a failure also disables
     * the main adapter.
     */
    public static Optional<Snapshot> snapshot(AutomobileEntity automobile) {
        var adapter = adapter();
        if (adapter == null) return Optional.empty();
        try {
            return Optional.of(adapter.snapshot(automobile));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return Optional.empty();
        }
    }

    public static boolean drivingModeSupported(AutomobileEntity automobile) {
        // The lowest bit of getVehicleDrivingModeCapabilities must be set before the addon is
        // consulted at all.
        if (automobile == null || automobile.isRemoved() || (automobile.getVehicleDrivingModeCapabilities() & 1) == 0) return false;
        var adapter = drivingAdapter();
        if (adapter == null) return false;
        try {
            // Every addon method is static, so each call is invoked with a null receiver.
            return (boolean) adapter.supports.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disableDriving(error);
            return false;
        }
    }

    public static String effectivePreset(AutomobileEntity automobile) {
        // The driving adapter's preset is preferred. If it is unsupported or its call fails, the
        // preset comes from the snapshot, and "unknown" is used when there is no snapshot.
        if (drivingModeSupported(automobile)) {
            try {
                // The field is read directly because drivingModeSupported returned true only after
                // building a non-null adapter.
                return presetName(drivingAdapter.effective.invoke(null, automobile));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                disableDriving(error);
            }
        }
        return snapshot(automobile).map(Snapshot::preset).orElse("unknown");
    }

    private static DrivingAdapter drivingAdapter() {
        if (drivingAttempted) return drivingAdapter;
        drivingAttempted = true;
        try {
            drivingAdapter = new DrivingAdapter();
        } catch (ClassNotFoundException | NoSuchMethodException error) {
            drivingAdapter = null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disableDriving(error);
        }
        return drivingAdapter;
    }

    /**
     * drivingAttempted stays true, so the adapter is not rebuilt after this.
     */
    private static void disableDriving(Throwable error) {
        drivingAdapter = null;
        Automobility.LOG.warn(
                "Momentum vehicle presets are unavailable; existing cruise controls remain usable", error);
    }

    private static String presetName(Object value) {
        // Enum names and strings are lower-cased and only four names are kept, so SPORT becomes
        // "sport", "Touring" becomes "touring", and "eco" becomes "unknown".
        String name = value instanceof Enum<?> preset ? preset.name().toLowerCase(Locale.ROOT)
                : value instanceof String text ? text.toLowerCase(Locale.ROOT) : "unknown";
        return name.equals("touring") || name.equals("balanced") || name.equals("sport") || name.equals("custom")
                ? name : "unknown";
    }

    /**
     * Holds the two static preset methods. Its constructor checks their return types and static
     * modifiers and throws NoSuchMethodException when they do not fit, so an incompatible API is
     * treated like a missing addon.
     */
    private static final class DrivingAdapter {
        private final Method supports, effective;

        private DrivingAdapter() throws ReflectiveOperationException {
            // Passing false for initialize loads the class without running its static initializer.
            Class<?> modes = Class.forName("io.github.obredor.momentum.MomentumVehicleDrivingModes",
                    false, MomentumVehicleCapabilities.class.getClassLoader());
            supports = modes.getMethod("supportsVehiclePresets");
            effective = modes.getMethod("effectivePreset", AutomobileEntity.class);
            if (supports.getReturnType() != boolean.class || effective.getReturnType() != String.class
                    || !Modifier.isStatic(supports.getModifiers()) || !Modifier.isStatic(effective.getModifiers())) {
                throw new NoSuchMethodException("Incompatible Momentum vehicle preset API");
            }
        }
    }

    public static Component perform(AutomobileEntity automobile, CruiseAction action) {
        var client = Minecraft.getInstance();
        // Cruise actions need the player to be the driver and the engine to be running.
        if (!VehicleClientControls.isDriver(client, automobile) || !automobile.engineRunning()) {
            return Component.translatable("message.momentum.cruise_unavailable");
        }
        var adapter = adapter();
        if (adapter == null) return Component.translatable("message.momentum.cruise_unavailable");
        try {
            return adapter.perform(automobile, action);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return Component.translatable("message.momentum.cruise_unavailable");
        }
    }

    public static void deactivateCruise(AutomobileEntity automobile) {
        var adapter = adapter();
        if (adapter == null) return;
        try {
            // Deactivation is sent only when cruise is active for this vehicle.
            if ((boolean) adapter.activeFor.invoke(null, automobile)) adapter.deactivate.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
        }
    }

    /**
     * Unlike drivingAdapter, this logs every construction failure, including a missing addon
     * class.
     */
    private static Adapter adapter() {
        if (attempted) return adapter;
        attempted = true;
        try { adapter = new Adapter(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError error) { disable(error); }
        return adapter;
    }

    private static void disable(Throwable error) {
        adapter = null;
        Automobility.LOG.warn(
                "Momentum vehicle settings integration is unavailable; built-in lights remain usable", error);
    }

    public enum CruiseAction { TOGGLE, INCREASE, DECREASE, RESUME }

    /**
     * Plain values copied out of the addon. targetKmh is clamped to 0..999, and cruiseEnabled also
     * requires a running engine.
     */
    public record Snapshot(String preset, boolean serverControlled, boolean enabled, boolean cruiseEnabled,
                           boolean cruiseActive, boolean canResume, int targetKmh) {
    }

    /**
     * Shares the main adapter, so a failure here also disables the cruise and settings calls.
     */
    public static boolean canChangeDrivingModel() {
        var adapter = adapter();
        if (adapter == null) return false;
        try {
            return (boolean) adapter.canChangeModel.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    public static void requestDrivingModel(boolean extended) {
        var adapter = adapter();
        if (adapter == null) return;
        try {
            adapter.requestModel.invoke(null, extended);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
        }
    }

    private static final class Adapter {
        private final Method gameplay, serverControlled, assistanceEnabled, activeFor, canResumeFor, target,
                toggle, deactivate, adjust, resume, resultAction, resultTarget, resultMinimum, canChangeModel, requestModel;
        private final Field preset, enabled, cruise;

        /**
         * Resolves every handle up front, so a missing member fails construction instead of
         * failing partway through a later call. getMethod and getField find only public members.
         */
        private Adapter() throws ReflectiveOperationException {
            var loader = MomentumVehicleCapabilities.class.getClassLoader();
            Class<?> configClass = Class.forName("io.github.obredor.momentum.config.MomentumConfig", false, loader);
            Class<?> controlsClass = Class.forName("io.github.obredor.momentum.MomentumCruiseControl", false, loader);
            Class<?> modelClass = Class.forName("io.github.obredor.momentum.MomentumDrivingModelClient", false, loader);
            canChangeModel = modelClass.getMethod("canRequest");
            requestModel = modelClass.getMethod("request", boolean.class);
            gameplay = configClass.getMethod("gameplay");
            serverControlled = configClass.getMethod("hasServerGameplayConfig");
            preset = configClass.getField("drivingPreset");
            enabled = configClass.getField("enabled");
            cruise = configClass.getField("cruise");
            assistanceEnabled = controlsClass.getMethod("isEnabled");
            activeFor = controlsClass.getMethod("isActiveFor", AutomobileEntity.class);
            canResumeFor = controlsClass.getMethod("canResumeFor", AutomobileEntity.class);
            target = controlsClass.getMethod("getTargetKmh");
            toggle = controlsClass.getMethod("toggle", AutomobileEntity.class);
            deactivate = controlsClass.getMethod("deactivate");
            adjust = controlsClass.getMethod("adjustTarget", AutomobileEntity.class, int.class);
            resume = controlsClass.getMethod("resume", AutomobileEntity.class);
            // The three result accessors come from toggle's return type, and perform uses them on
            // the results of adjust and resume as well.
            var result = toggle.getReturnType();
            resultAction = result.getMethod("action");
            resultTarget = result.getMethod("targetKmh");
            resultMinimum = result.getMethod("minimumKmh");
        }

        private Snapshot snapshot(AutomobileEntity automobile) throws ReflectiveOperationException {
            // gameplay() returns the config object whose public fields are read below.
            Object config = gameplay.invoke(null);
            String name = presetName(preset.get(config));
            boolean addonEnabled = enabled.getBoolean(config);
            boolean active = (boolean) activeFor.invoke(null, automobile);
            float targetSpeed = ((Number) target.invoke(null)).floatValue();
            // A non-finite target becomes 0. Otherwise the target is rounded and clamped, so
            // 1234.6 becomes 999 and -3.2 becomes 0.
            return new Snapshot(
                    name,
                    (boolean) serverControlled.invoke(null),
                    addonEnabled,
                    automobile.engineRunning() && (boolean) assistanceEnabled.invoke(null),
                    active,
                    (boolean) canResumeFor.invoke(null, automobile),
                    Float.isFinite(targetSpeed) ? Math.clamp(Math.round(targetSpeed), 0, 999) : 0
            );
        }

        private Component perform(AutomobileEntity automobile, CruiseAction action) throws ReflectiveOperationException {
            Object result = switch (action) {
                case TOGGLE -> toggle.invoke(null, automobile);
                // adjustTarget receives a step of +1 or -1.
                case INCREASE -> adjust.invoke(null, automobile, 1);
                case DECREASE -> adjust.invoke(null, automobile, -1);
                case RESUME -> resume.invoke(null, automobile);
            };
            // The outcome is matched by enum constant name, and speeds are rounded, so 42.5
            // becomes 43. Any unrecognised name produces the unavailable message.
            String state = ((Enum<?>) resultAction.invoke(result)).name();
            int speed = Math.round(((Number) resultTarget.invoke(result)).floatValue());
            int minimum = Math.round(((Number) resultMinimum.invoke(result)).floatValue());
            MutableComponent component = switch (state) {
                case "ENGAGED" -> Component.translatable("message.momentum.cruise_enabled", speed);
                case "DISENGAGED" -> Component.translatable("message.momentum.cruise_disabled");
                case "RESUMED" -> Component.translatable("message.momentum.cruise_resumed", speed);
                case "ADJUSTED", "ALREADY_ACTIVE" -> Component.translatable("message.momentum.cruise_adjusted", speed);
                case "TOO_SLOW" -> Component.translatable("message.momentum.cruise_too_slow", minimum);
                case "NOT_ACTIVE" -> Component.translatable("message.momentum.cruise_not_active");
                case "NO_SAVED_TARGET" -> Component.translatable("message.momentum.cruise_no_saved_speed");
                default -> Component.translatable("message.momentum.cruise_unavailable");
            };
            return component;
        }
    }
}
