// Stand-in for Fabric API's ExtendedScreenHandlerType: a menu type whose client copy is built from opening data sent with it.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ExtendedScreenHandlerType<T extends AbstractContainerMenu, D> extends MenuType<T> {
	private final ExtendedFactory<T, D> factory;
	private final StreamCodec<? super RegistryFriendlyByteBuf, D> codec;

	public ExtendedScreenHandlerType(ExtendedFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> codec) {
		super((id, inventory) -> {
			throw new UnsupportedOperationException("Use ExtendedScreenHandlerType.create(int, Inventory, D)");
		});
		this.factory = factory;
		this.codec = codec;
	}

	public T create(int id, Inventory inventory, D data) {
		return factory.create(id, inventory, data);
	}

	public StreamCodec<? super RegistryFriendlyByteBuf, D> getPacketCodec() {
		return codec;
	}

	@FunctionalInterface
	public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
		T create(int id, Inventory inventory, D data);
	}
}
