/*
 * Gives common code a single instance for loader-level services, backed here by Fabric's
 * networking and screen-handler APIs. Packets go through CommonPackets, which turns an id into a
 * payload type. Menus with opening data are wrapped as Fabric extended screen-handler factories.
 * Controller state lives in a replaceable field that starts as a controller that is never in
 * controller mode.
 */
package io.github.sylavo.automobility.platform;

import io.github.sylavo.automobility.util.network.CommonPackets;

import java.util.Objects;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The loader services the common code uses: raw packets, menus with opening data, controller state. */
public final class Platform {
	private static final Platform INSTANCE = new Platform();
	/**
	 * The default lambda answers only inControllerMode, with false. The driving queries fall back
	 * to the interface defaults, which are also false.
	 */
	private Controller controller = () -> false;

	private Platform() {}

	public static Platform get() {
		return INSTANCE;
	}

	/** Sends the buffer's readable bytes; a client that did not register the channel is skipped. */
	public void serverSendPacket(ServerPlayer player, Identifier id, FriendlyByteBuf buf) {
		var type = CommonPackets.type(id);
		if (ServerPlayNetworking.canSend(player, type)) ServerPlayNetworking.send(player, CommonPackets.payload(type, buf));
	}

	/**
	 * The data function is called per player when the screen opens, so each player can receive
	 * different opening data. The factory builds the server-side menu.
	 */
	public <D> MenuProvider extendedMenuProvider(Component title, MenuFactory factory, Function<ServerPlayer, D> data) {
		return new ExtendedScreenHandlerFactory<D>() {
			@Override
			public D getScreenOpeningData(ServerPlayer player) {
				return data.apply(player);
			}

			@Override
			public Component getDisplayName() {
				return title;
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
				return factory.create(id, inventory, player);
			}
		};
	}

	public Controller controller() {
		return controller;
	}

	/** Installed by a controller integration; without one the game is never in controller mode. */
	public void setController(Controller controller) {
		// Null is refused, so controller() never returns null.
		this.controller = Objects.requireNonNull(controller);
	}

	@FunctionalInterface
	public interface MenuFactory {
		AbstractContainerMenu create(int id, Inventory inventory, Player player);
	}

	@FunctionalInterface
	public interface Controller {
		boolean inControllerMode();

		/** The driving bindings held on the controller in use. */
		default boolean accelerating() { return false; }
		default boolean braking() { return false; }
		default boolean drifting() { return false; }
	}
}
