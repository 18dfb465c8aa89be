// Stand-in for Controlify's InGameCtx: the in-game state guide facts are computed from.
package dev.isxander.controlify.api.guide;

import net.minecraft.client.player.LocalPlayer;

public record InGameCtx(LocalPlayer player) {
}
