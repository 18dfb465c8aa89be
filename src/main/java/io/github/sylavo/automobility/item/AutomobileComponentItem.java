/*
 * Defines one generic item per part kind, whose stacks carry a registry key naming the part they
 * hold. The constructor registers a data component for that key, saved and synced with the key
 * codecs. Stacks are built by createStack and resolved back to registry entries by
 * lookupComponent. Each stack is named from its key, and creative listing walks the registry,
 * filtered by the emptiness test and the content gate.
 */
package io.github.sylavo.automobility.item;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.util.Registered;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A car part item. The part is a registry key in the item's data component; parts are named
 * "<kind>.<namespace>.<path>", e.g. "engine.automobility.iron".
 */
public class AutomobileComponentItem<T> extends Item implements CustomCreativeOutput {
    public final Registered<DataComponentType<ResourceKey<T>>> dataComponent;
    private final ResourceKey<Registry<T>> registry;
    private final String kind;
    private final Predicate<T> empty;

    public AutomobileComponentItem(Properties properties, String kind, ResourceKey<Registry<T>> registry, Predicate<T> empty) {
        super(properties);
        this.kind = kind;
        this.registry = registry;
        this.empty = empty;
        // The component is registered under the kind name, so two items built with the same kind
        // would register the same id twice.
        this.dataComponent = Registered.of(Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Automobility.rl(kind),
            DataComponentType.<ResourceKey<T>>builder().persistent(ResourceKey.codec(registry))
                .networkSynchronized(ResourceKey.streamCodec(registry)).build()));
    }

    public ItemStack createStack(ResourceKey<T> key) {
        ItemStack stack = new ItemStack(this);
        stack.set(dataComponent.require(), key);
        return stack;
    }

    /** A missing or unregistered part resolves to the registry's empty entry. */
    public Holder<T> lookupComponent(ItemStack stack, HolderLookup.Provider registries) {
        var lookup = registries.lookupOrThrow(registry);
        ResourceKey<T> key = stack.get(dataComponent.require());
        // A key whose entry is no longer in the registry falls through to the empty entry, just
        // like a missing key does.
        var found = key == null ? null : lookup.get(key).orElse(null);
        // The fallback is the entry named "empty" in this mod's namespace. orElseThrow fails if
        // the registry lacks it.
        return found != null ? found : lookup.get(ResourceKey.create(registry, Automobility.rl("empty"))).orElseThrow();
    }

    public T getComponent(ItemStack stack, HolderLookup.Provider registries) {
        return lookupComponent(stack, registries).value();
    }

    @Override
    public Component getName(ItemStack stack) {
        ResourceKey<T> key = stack.get(dataComponent.require());
        // For example, kind "wheel" with key automobility:steel gives the translation key
        // "wheel.automobility.steel".
        return key == null ? super.getName(stack)
            : Component.translatable(kind + "." + key.identifier().getNamespace() + "." + key.identifier().getPath());
    }

    /** One stack per non-empty part the content gate allows. */
    @Override
    public void provideCreativeOutput(Consumer<ItemStack> out, HolderLookup.Provider registries) {
        // Empty parts are dropped first. Each remaining entry's key is then checked against the
        // gate by registry id and entry id, and the output follows the registry's listing order.
        registries.lookupOrThrow(registry).listElements()
            .filter(ref -> !empty.test(ref.value()))
            .map(ref -> ref.unwrapKey().orElseThrow())
            .filter(key -> NewVehicleContent.allows(registry.identifier(), key.identifier()))
            .forEach(key -> out.accept(createStack(key)));
    }
}
