// Stand-in for Minecraft's WeighedSoundEvents: a sound event known from a sounds.json.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public record WeighedSoundEvents(Identifier location) {
}
