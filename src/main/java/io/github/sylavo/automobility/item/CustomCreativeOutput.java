/*
 * Lets an item supply its own creative tab stacks, passing each one to the consumer with registry
 * lookups available.
 */
package io.github.sylavo.automobility.item;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface CustomCreativeOutput {
    void provideCreativeOutput(Consumer<ItemStack> out, HolderLookup.Provider registries);
}
