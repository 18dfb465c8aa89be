/*
 * Registers Automobility's accelerate, brake and drift bindings with Controlify during pre-init,
 * limited to a driving bind context. It also publishes the same driving state as a contextual
 * in-game fact. The binding handles are stored in ControlifyController's static fields and added
 * to ControlifyCompat.AUTOMOBILITY_BINDINGS.
 */
package io.github.sylavo.automobility.fabric.controller.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.InputBindingBuilder;
import dev.isxander.controlify.api.contextual.InGameContext;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.bindings.BindContext;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Controlify adapter for the modern API family, using contextual domains for the driving fact.
 */
public final class ModernControlifyAdapter implements ControlifyEntrypoint {
	@Override
	public void onControlifyPreInit(PreInitContext context) {
		var bindings = context.bindings();
		// Active only when a local player exists, rides an AutomobileEntity, and that automobile
		// reports the player as driving it; passengers do not match.
		var driving = new BindContext(Automobility.rl("driving"), client ->
			client.player != null
				&& client.player.getVehicle() instanceof AutomobileEntity auto
				&& auto.isDriving(client.player));
		// Registered before the three bindings that list it in allowedContexts.
		bindings.registerBindContext(driving);
		MutableComponent category = Component.translatable("controlify.binding_category.driving");
		// The builder arrives untyped and is cast to InputBindingBuilder. Each binding gets its
		// own id but shares the driving context and category.
		ControlifyController.accelerateBinding = bindings.registerBinding(raw ->
			((InputBindingBuilder) raw).id(Automobility.rl("accelerate_automobile"))
				.allowedContexts(driving).category(category));
		ControlifyController.brakeBinding = bindings.registerBinding(raw ->
			((InputBindingBuilder) raw).id(Automobility.rl("brake_automobile"))
				.allowedContexts(driving).category(category));
		ControlifyController.driftBinding = bindings.registerBinding(raw ->
			((InputBindingBuilder) raw).id(Automobility.rl("drift_automobile"))
				.allowedContexts(driving).category(category));
		// The static fields are assigned above before being added, so the shared set receives the
		// returned handles.
		var claimed = ControlifyCompat.AUTOMOBILITY_BINDINGS;
		claimed.add(ControlifyController.accelerateBinding);
		claimed.add(ControlifyController.brakeBinding);
		claimed.add(ControlifyController.driftBinding);

		// The raw context is cast through Object to InGameContext. The fact uses the same three
		// conditions as the driving bind context, under a separate id.
		context.contextualDomains().inGame().registerContributor((raw, sink) -> {
			var ctx = (InGameContext) (Object) raw;
			var identifier = Automobility.rl("driving_automobile");
			sink.contributeFact(identifier, ctx.player() != null
				&& ctx.player().getVehicle() instanceof AutomobileEntity auto
				&& auto.isDriving(ctx.player()));
		});
	}

	/**
	 * Nothing happens at init or on controller discovery; all registration happens in pre-init.
	 */
	public void onControlifyInit(InitContext context) {}

	public void onControllersDiscovered(ControlifyApi controlify) {}
}
