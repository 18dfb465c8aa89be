/*
 * Connects Momentum's four cruise actions to the non-modern Controlify API family. Pre-init
 * registers a driving bind context and four bindings with radial icons, two of them drawn here as
 * plus and minus glyphs. It then registers in-game guide facts and rules, and finally installs
 * pollActions as the controller input source. Each poll turns the just-pressed state of the four
 * bindings into one action snapshot, or into an empty one when no controller is in use.
 */
package io.github.obredor.momentum.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.InputBindingBuilder;
import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.api.guide.ActionLocation;
import dev.isxander.controlify.api.guide.Fact;
import dev.isxander.controlify.api.guide.InGameCtx;
import dev.isxander.controlify.api.guide.Rule;
import dev.isxander.controlify.api.guide.RuleBuilder;
import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.bindings.RadialIcons;
import dev.isxander.controlify.controller.ControllerEntity;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.MomentumControllerInput;
import io.github.obredor.momentum.MomentumCruiseControl;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

public final class LegacyMomentumControlifyAdapter implements ControlifyEntrypoint {
    /**
     * Custom radial icon ids; pre-init registers the drawing callbacks under these same ids.
     */
    private static final Identifier INCREASE_ICON = id("radial/cruise_increase");
    private static final Identifier DECREASE_ICON = id("radial/cruise_decrease");
    /**
     * Assigned in pre-init and null before then, which justPressed reads as not pressed.
     */
    private InputBindingSupplier cruiseToggle;
    private InputBindingSupplier cruiseIncrease;
    private InputBindingSupplier cruiseDecrease;
    private InputBindingSupplier cruiseResume;

    @Override
    public void onControlifyPreInit(PreInitContext context) {
        // Bindings in this context respond only while isDriving holds.
        BindContext drivingContext = new BindContext(id("driving"), LegacyMomentumControlifyAdapter::isDriving);
        context.bindings().registerBindContext(drivingContext);
        Component category = Component.translatable("controlify.binding_category.driving");
        // All four bindings must be assigned before registerGuides runs, because it reads these
        // fields.
        cruiseToggle = register(context, drivingContext, category, "cruise_control", RadialIcons.getItem(Items.COMPASS));
        cruiseIncrease = register(context, drivingContext, category, "cruise_increase", INCREASE_ICON);
        cruiseDecrease = register(context, drivingContext, category, "cruise_decrease", DECREASE_ICON);
        cruiseResume = register(context, drivingContext, category, "cruise_resume", RadialIcons.getItem(Items.CLOCK));
        // Draws a plus: a 12-by-2 bar from x+2 to x+14 on rows y+7 to y+9, crossed by a 2-by-12
        // bar from y+2 to y+14, in an opaque color.
        context.bindings().registerRadialIcon(INCREASE_ICON, (graphics, x, y, tickDelta) -> {
            int color = 0xFF77E2B8;
            graphics.fill(x + 2, y + 7, x + 14, y + 9, color);
            graphics.fill(x + 7, y + 2, x + 9, y + 14, color);
        });
        // The minus is the plus's horizontal bar alone, in another opaque color.
        context.bindings().registerRadialIcon(DECREASE_ICON, (graphics, x, y, tickDelta) -> graphics.fill(
            x + 2, y + 7, x + 14, y + 9, 0xFFF0C36A));
        registerGuides(context);
        // Installed only after every binding exists.
        MomentumControllerInput.install(this::pollActions);
    }

    /**
     * Defines three facts about the player's vehicle and ties each binding's hint to them. Toggle
     * needs only the driving fact, increase and decrease also need active cruise, and resume needs
     * resumable cruise.
     */
    private void registerGuides(PreInitContext context) {
        Fact<InGameCtx> driving = Fact.of(id("driving_automobile"), given -> {
            // The fact callback receives an untyped context, so it is cast to the in-game context.
            InGameCtx ctx = (InGameCtx) given;
            Entity vehicle = ctx.player().getVehicle();
            return vehicle instanceof AutomobileEntity auto && auto.isDriving(ctx.player()) &&
                MomentumCruiseControl.isEnabled();
        });
        Fact<InGameCtx> active = Fact.of(id("cruise_active"), given -> {
            InGameCtx ctx = (InGameCtx) given;
            Entity vehicle = ctx.player().getVehicle();
            // Unlike the driving fact, this one does not check that the player is the driver; the
            // rules always pair it with the driving fact.
            return vehicle instanceof AutomobileEntity auto && MomentumCruiseControl.isActiveFor(auto);
        });
        Fact<InGameCtx> resumable = Fact.of(id("cruise_resumable"), given -> {
            InGameCtx ctx = (InGameCtx) given;
            Entity vehicle = ctx.player().getVehicle();
            return vehicle instanceof AutomobileEntity auto && MomentumCruiseControl.canResumeFor(auto);
        });
        context.guideRegistries().inGame().registerFact(driving);
        context.guideRegistries().inGame().registerFact(active);
        context.guideRegistries().inGame().registerFact(resumable);
        registerGuide(context, cruiseToggle, driving, null, "cruise_control");
        registerGuide(context, cruiseIncrease, driving, active, "cruise_increase");
        registerGuide(context, cruiseDecrease, driving, active, "cruise_decrease");
        registerGuide(context, cruiseResume, driving, resumable, "cruise_resume");
    }

    /**
     * Builds a right-side hint labelled key.momentum.<suffix>, shown while the driving fact holds
     * and, when state is non-null, that fact as well.
     */
    private static void registerGuide(
        PreInitContext context,
        InputBindingSupplier binding,
        Fact<InGameCtx> driving,
        Fact<InGameCtx> state,
        String translationSuffix
    ) {
        RuleBuilder.StrictRuleBuilder<InGameCtx> builder = Rule.builder()
            .binding(binding)
            .where(ActionLocation.RIGHT)
            .when(driving)
            .then(Component.translatable("key.momentum." + translationSuffix));
        // Toggle passes null here, so its hint depends only on the driving fact.
        if (state != null) builder.when(state);
        context.guideRegistries().inGame().registerDynamicRule(builder.build());
    }

    private static InputBindingSupplier register(
        PreInitContext context,
        BindContext drivingContext,
        Component category,
        String action,
        Identifier radialIcon
    ) {
        // The callback argument is cast to the binding builder, then given an id, a translated
        // name, a category, the driving context and a radial icon.
        return context.bindings().registerBinding(given -> ((InputBindingBuilder) given)
            .id(id(action))
            .name(Component.translatable("key.momentum." + action))
            .category(category)
            .allowedContexts(drivingContext)
            .radialCandidate(radialIcon));
    }

    /**
     * Returns the empty snapshot when the input mode is not controller or when no current
     * controller exists.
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

    /**
     * The null check makes a poll before pre-init finishes report nothing pressed.
     */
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
     * Every id shares the momentum namespace; for example, id("driving") gives momentum:driving.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("momentum", path);
    }

    /**
     * Nothing to do here, since all setup happens in pre-init.
     */
    @Override
    public void onControlifyInit(InitContext context) {}

    @Override
    public void onControllersDiscovered(ControlifyApi controlify) {}
}
