// Stand-in for Minecraft's ClientboundCommandsPacket: the command tree the player may use, as the client sees it.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(CommandNode<Object> root) implements Packet<ClientPacketListener> {
	/** Copies the nodes the source may use; only their names reach the client. */
	public static <S> ClientboundCommandsPacket of(CommandNode<S> root, S source) {
		CommandNode<Object> copy = new CommandNode<>("", null, s -> true);
		copyChildren(root, copy, source);
		return new ClientboundCommandsPacket(copy);
	}

	private static <S> void copyChildren(CommandNode<S> from, CommandNode<Object> to, S source) {
		for (CommandNode<S> child : from.getChildren()) {
			if (!child.canUse(source)) continue;
			// Argument nodes become literals too, and redirects and executable marks are dropped;
			// Minecraft keeps each node's kind.
			CommandNode<Object> node = new LiteralCommandNode<>(child.getName(), null, s -> true);
			copyChildren(child, node, source);
			to.addChild(node);
		}
	}

	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleCommands(this);
	}
}
