// Stand-in for Fabric API's ExtendedScreenHandlerFactory: a menu provider that also gives the opening data for the client.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public interface ExtendedScreenHandlerFactory<D> extends MenuProvider {
	D getScreenOpeningData(ServerPlayer player);
}
