// Stand-in for Minecraft's PacketProcessor: the game thread packets are handled on.
package net.minecraft.network;

public class PacketProcessor {
	private final Thread thread;

	public PacketProcessor(Thread thread) {
		this.thread = thread;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == thread;
	}
}
