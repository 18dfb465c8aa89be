/*
 * Plugs Momentum's dashboard into Automobility's unified driving HUD by registering one
 * contributor that supplies speed, cruise state, control labels and warnings. register must run
 * first, because it loads any barHud layout kept in the legacy input. layoutPreferences can then
 * fall back to that layout while the unified HUD is off. enabled and warnings read the current
 * config directly and ignore the kept layout.
 */
package io.github.obredor.momentum.hud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.sylavo.automobility.client.vehicle.UnifiedVehicleHud;
import io.github.sylavo.automobility.client.vehicle.VehicleUiState;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.Momentum;
import io.github.obredor.momentum.MomentumCruiseControl;
import io.github.obredor.momentum.MomentumKeyMappings;
import io.github.obredor.momentum.config.MomentumConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Installs Momentum's dashboard into Automobility's shared driving HUD. */
public final class MomentumHudContributor implements UnifiedVehicleHud.DrivingContributor {
    /**
     * Holds the sanitized legacy layout, and stays null when there is no legacy input, no barHud
     * key, or reading fails.
     */
    private static MomentumConfig.BarHud previous;

    public static void register() {
        String legacy = VehicleUiState.legacyInput("momentum.json");
        // Parse or conversion failures are only logged, so the contributor below is still
        // registered.
        try {
            if (legacy != null) {
                JsonObject root = JsonParser.parseString(legacy).getAsJsonObject();
                if (root.has("barHud")) previous = MomentumConfig.sanitizeHudLayout(
                        new Gson().fromJson(root.get("barHud"), MomentumConfig.BarHud.class));
            }
        } catch (RuntimeException e) {
            Momentum.LOGGER.warn("Preserved legacy dashboard could not be read", e);
        }
        UnifiedVehicleHud.register(new MomentumHudContributor());
    }

    /** Returns the preserved legacy layout when the unified HUD is off, otherwise the current config. */
    public static MomentumConfig.BarHud layoutPreferences() {
        return !VehicleUiState.unified() && previous != null ? previous : MomentumConfig.get().barHud;
    }

    /**
     * This can differ from enabled(), which checks the current config rather than the kept legacy
     * layout.
     */
    public static boolean dashboardEnabled() { return layoutPreferences().enabled; }

    @Override
    public boolean enabled() {
        return MomentumConfig.get().dashboardEnabled();
    }

    @Override
    public Component controlBinding(String action, Component automobilityFallback) {
        // Only drift and brake use Momentum's own key bindings, and every other action keeps
        // Automobility's label.
        return switch (action) {
            case "drift" -> MomentumKeyMappings.driftBinding();
            case "brake" -> MomentumKeyMappings.brakeBinding();
            default -> automobilityFallback;
        };
    }

    @Override
    public int speedKmh(AutomobileEntity vehicle) {
        return BarHud.displayedSpeed(vehicle);
    }

    @Override
    public boolean cruiseActive(AutomobileEntity vehicle) {
        return MomentumCruiseControl.isActiveFor(vehicle);
    }

    @Override
    public int cruiseTarget() {
        // Rounds the cruise target to the nearest whole km/h, so 49.5 becomes 50.
        return Math.round(MomentumCruiseControl.getTargetKmh());
    }

    @Override
    public List<Component> warnings(AutomobileEntity vehicle) {
        Minecraft client = Minecraft.getInstance();
        MomentumConfig.BarHud layout = MomentumConfig.get().barHud;
        // The hint appears only when a player exists and ReverseReleaseHintLayout.visible accepts
        // all of these: driving state, whether a screen is open, dashboard enabled, the compact
        // and hint layout flags, waiting for reverse release, brake pedal held, and whether the
        // vehicle is stationary.
        if (client.player == null || !ReverseReleaseHintLayout.visible(
                vehicle.isDriving(client.player), client.gui.screen() != null, enabled(),
                layout.compactDashboard, layout.reverseReleaseHint, vehicle.waitingForReverseRelease(),
                vehicle.rawBrakePedalHeld(), ReverseReleaseHintLayout.stationary(vehicle.getEffectiveSpeed()))) {
            // An empty list means no warning lines on this call.
            return List.of();
        }
        // Two lines, title first and then the action, both built from translation keys.
        return List.of(Component.translatable("hint.momentum.reverse_release.title"),
                Component.translatable("hint.momentum.reverse_release.action"));
    }
}
