// Stand-in for Minecraft's PackType: the client resources.
package net.minecraft.server.packs;

public enum PackType {
	/**
	 * Minecraft also has SERVER_DATA.
	 */
	CLIENT_RESOURCES
}
