// Stand-in for Minecraft's CommandBuildContext: registries available while commands are built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider registries) { return registries::lookup; }
}
