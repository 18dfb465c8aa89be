// Stand-in for Controlify's BindContext: a named condition under which bindings are live.
package dev.isxander.controlify.bindings;

import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public record BindContext(Identifier id, Predicate<Minecraft> condition) {
	public boolean isActive(Minecraft client) { return condition.test(client); }
}
