// Stand-in for Controlify's InGameContext: the in-game state facts are computed from.
package dev.isxander.controlify.api.contextual;

import net.minecraft.client.player.LocalPlayer;

public record InGameContext(LocalPlayer player) {
}
