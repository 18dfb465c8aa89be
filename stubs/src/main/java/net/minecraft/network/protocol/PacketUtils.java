// Stand-in for Minecraft's PacketUtils: packet handlers check they run on the game thread.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketProcessor;

public final class PacketUtils {
	private PacketUtils() {}

	public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, PacketProcessor processor) {
		// Minecraft queues the handling on the game thread and then throws its own exception; this
		// stub throws IllegalStateException instead.
		if (!processor.isSameThread()) throw new IllegalStateException("Packet " + packet + " handled off the game thread");
	}
}
