/*
 * Holds the fixed list of control hints shown while driving. Each hint pairs a name with a
 * function that renders its current key binding from the game options. The name builds the hint's
 * translation key. The function is applied anew on every call, so rebinding a key changes the text
 * shown.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/** The driving control hints, one row each. Contributors may rebind a hint by its name. */
public final class AutomobileHud {
    public static final List<ControlHint> CONTROL_HINTS = List.of(
            new ControlHint("accelerate", options -> options.keyUp.getTranslatedKeyMessage()),
            new ControlHint("brake", options -> options.keyDown.getTranslatedKeyMessage()),
            new ControlHint("steer", options -> Component.empty().append(options.keyLeft.getTranslatedKeyMessage())
                    .append("/").append(options.keyRight.getTranslatedKeyMessage())),
            new ControlHint("drift", options -> options.keyJump.getTranslatedKeyMessage()),
            new ControlHint("settings", options -> VehicleClientControls.binding(VehicleClientControls.settingsKey())));

    private AutomobileHud() {}

    public record ControlHint(String name, Function<Options, Component> binding) {
        public Component getKeybindText(Options options) { return binding.apply(options); }

        public Component getText() { return Component.translatable("ui.automobility.hint." + name); }
    }
}
