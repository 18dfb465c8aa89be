// Stand-in for Fabric API's FabricServerConfigurationPacketListenerImpl: mods queue and finish configuration tasks.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.server.network.ConfigurationTask;

public interface FabricServerConfigurationPacketListenerImpl {
	void addTask(ConfigurationTask task);

	void completeTask(ConfigurationTask.Type type);
}
