// Stand-in for the Controlify mod: runs every "controlify" entrypoint as Controlify does, holds their bindings, one virtual controller.
package dev.isxander.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.ControlifyBindApi;
import dev.isxander.controlify.api.bind.InputBindingBuilder;
import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.api.bind.RadialIcon;
import dev.isxander.controlify.api.contextual.ContextualDomain;
import dev.isxander.controlify.api.contextual.ContextualDomainRegistry;
import dev.isxander.controlify.api.contextual.InGameContext;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.api.guide.Fact;
import dev.isxander.controlify.api.guide.GuideDomainRegistries;
import dev.isxander.controlify.api.guide.GuideDomainRegistry;
import dev.isxander.controlify.api.guide.InGameCtx;
import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.ControllerEntity;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

public final class Controlify implements ClientModInitializer, ControlifyApi, PreInitContext, InitContext, ControlifyBindApi {
	private static Controlify instance;
	public final Map<Identifier, InputBindingSupplier> bindings = new LinkedHashMap<>();
	public final ContextualDomain inGame = new ContextualDomain();
	public final GuideDomainRegistry<InGameCtx> inGameGuide = new GuideDomainRegistry<>();
	private ControllerEntity controller;

	public static Controlify instance() {
		if (instance == null) throw new IllegalStateException("Controlify is not loaded");
		return instance;
	}

	/** Controlify's client entrypoint: every "controlify" entrypoint gets pre-init, then init; the controller ticks with the client. */
	@Override
	public void onInitializeClient() {
		instance = this;
		var entrypoints = FabricLoader.getInstance().getEntrypoints("controlify", ControlifyEntrypoint.class);
		entrypoints.forEach(e -> e.onControlifyPreInit(this));
		entrypoints.forEach(e -> e.onControlifyInit(this));
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			if (controller != null) controller.tick();
		});
	}

	/** Plugs in a controller: input switches to it and entrypoints hear of it. */
	public ControllerEntity connectController() {
		// Controllers appear only through this call, and each new one replaces the last;
		// Controlify itself finds controllers from connected hardware.
		controller = new ControllerEntity();
		FabricLoader.getInstance().getEntrypoints("controlify", ControlifyEntrypoint.class).forEach(e -> e.onControllersDiscovered(this));
		return controller;
	}

	/** The in-game facts every contributor and guide fact gives for the client's player now. */
	public Map<Identifier, Boolean> inGameFacts() {
		LocalPlayer player = Minecraft.getInstance().player;
		Map<Identifier, Boolean> facts = new LinkedHashMap<>(inGame.facts(new InGameContext(player)));
		if (player != null) for (Fact<InGameCtx> fact : inGameGuide.facts) facts.put(fact.id(), fact.test(new InGameCtx(player)));
		return facts;
	}

	@Override public InputMode currentInputMode() { return controller != null ? InputMode.CONTROLLER : InputMode.KEYBOARD_MOUSE; }
	@Override public Optional<ControllerEntity> getCurrentController() { return Optional.ofNullable(controller); }

	@Override public ControlifyBindApi bindings() { return this; }
	@Override public ContextualDomainRegistry contextualDomains() { return () -> inGame; }
	@Override public GuideDomainRegistries guideRegistries() { return () -> inGameGuide; }

	@Override
	public InputBindingSupplier registerBinding(RegistryCallback callback) {
		InputBindingSupplier binding = callback.buildBinding(new InputBindingBuilder()).build();
		if (bindings.putIfAbsent(binding.id(), binding) != null) throw new IllegalArgumentException("Duplicate binding " + binding.id());
		return binding;
	}

	@Override
	public void registerBindContext(BindContext context) {}

	@Override
	public void registerRadialIcon(Identifier id, RadialIcon icon) {}
}
