/*
 * Connects the same four cruise actions to the modern Controlify API. Pre-init registers the
 * driving bind context, four radial-capable bindings, and an in-game contributor that reports
 * three facts about the player's vehicle: driving with cruise enabled, cruise active, and cruise
 * resumable. Finally it installs pollActions as the controller input source. No custom icons or
 * guide rules are registered on this path.
 */
package io.github.obredor.momentum.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.api.contextual.InGameContext;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.ControllerEntity;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.MomentumControllerInput;
import io.github.obredor.momentum.MomentumCruiseControl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class ModernMomentumControlifyAdapter implements ControlifyEntrypoint {
    /**
     * Null until pre-init; justPressed reads null as not pressed.
     */
    private InputBindingSupplier cruiseToggle;
    private InputBindingSupplier cruiseIncrease;
    private InputBindingSupplier cruiseDecrease;
    private InputBindingSupplier cruiseResume;

    @Override
    public void onControlifyPreInit(PreInitContext context) {
        // Bindings respond only while isDriving holds.
        BindContext driving = new BindContext(id("driving"), ModernMomentumControlifyAdapter::isDriving);
        context.bindings().registerBindContext(driving);
        MutableComponent category = Component.translatable("controlify.binding_category.driving");
        cruiseToggle = register(context, driving, category, "cruise_control");
        cruiseIncrease = register(context, driving, category, "cruise_increase");
        cruiseDecrease = register(context, driving, category, "cruise_decrease");
        cruiseResume = register(context, driving, category, "cruise_resume");
        // Reports the same three fact ids that the legacy adapter defines, computed from the
        // player's current vehicle.
        context.contextualDomains().inGame().registerContributor((rawContext, sink) -> {
            InGameContext ctx = (InGameContext) rawContext;
            LocalPlayer player = ctx.player();
            // A null player or a vehicle that is not an automobile gives null, and then every fact
            // below is false.
            AutomobileEntity auto = player != null && player.getVehicle() instanceof AutomobileEntity vehicle ? vehicle : null;
            sink.contributeFact(id("driving_automobile"), auto != null && auto.isDriving(player) &&
                MomentumCruiseControl.isEnabled());
            // The active and resumable facts do not require the player to be the driver.
            sink.contributeFact(id("cruise_active"), auto != null && MomentumCruiseControl.isActiveFor(auto));
            sink.contributeFact(id("cruise_resumable"), auto != null && MomentumCruiseControl.canResumeFor(auto));
        });
        MomentumControllerInput.install(this::pollActions);
    }

    private static InputBindingSupplier register(
        PreInitContext context,
        BindContext driving,
        Component category,
        String action
    ) {
        // Radial candidacy is a plain flag here rather than an icon id.
        return context.bindings().registerBinding(given -> given
            .id(id(action))
            .name(Component.translatable("key.momentum." + action))
            .category(category)
            .allowedContexts(driving)
            .radialCandidate(true));
    }

    /**
     * Returns the empty snapshot when the input mode is not controller or no current controller
     * exists.
     */
    private MomentumControllerInput.ActionSnapshot pollActions() {
        ControlifyApi api = ControlifyApi.get();
        if (!api.currentInputMode().isController()) return MomentumControllerInput.none();
        return api.getCurrentController()
            .map(controller -> new MomentumControllerInput.ActionSnapshot(
                justPressed(cruiseToggle, controller), justPressed(cruiseIncrease, controller),
                justPressed(cruiseDecrease, controller), justPressed(cruiseResume, controller)))
            .orElseGet(MomentumControllerInput::none);
    }

    private static boolean justPressed(InputBindingSupplier binding, ControllerEntity controller) {
        return binding != null && binding.on(controller).justPressed();
    }

    /**
     * Requires no open screen, a local player driving an automobile, and cruise control enabled.
     */
    private static boolean isDriving(Minecraft client) {
        return client.gui.screen() == null && client.player != null &&
            client.player.getVehicle() instanceof AutomobileEntity auto &&
            auto.isDriving(client.player) && MomentumCruiseControl.isEnabled();
    }

    /**
     * Ids use the momentum namespace, for example momentum:cruise_resume.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("momentum", path);
    }

    @Override
    public void onControlifyInit(InitContext context) {}

    @Override
    public void onControllersDiscovered(ControlifyApi controlify) {}
}
