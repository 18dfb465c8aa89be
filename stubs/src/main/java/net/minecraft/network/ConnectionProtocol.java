// Stand-in for Minecraft's ConnectionProtocol: the phases a connection goes through after login.
package net.minecraft.network;

/**
 * Only two phases here; Minecraft's enum also has handshake, status and login.
 */
public enum ConnectionProtocol {
	CONFIGURATION,
	PLAY
}
