/*
 * Registers, as static initializers, the data component that stores a whole car's data, plus four
 * items: the car item and one component item per part kind. AUTOMOBILE_DATA is created before the
 * items, and each part item registers its own component in its constructor. Initializing this
 * class therefore registers everything at once, and calling the empty init() is what triggers that
 * initialization.
 */
package io.github.sylavo.automobility.item;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.AutomobileData;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.util.Registered;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** The automobile item and the three part items, registered when this class initializes. */
public final class AutomobilityItems {
    /**
     * The component is saved and synced with AutomobileData's codecs, so a car item keeps its
     * configuration on disk and on clients.
     */
    public static final Registered<DataComponentType<AutomobileData>> AUTOMOBILE_DATA = Registered.of(Registry.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE, Automobility.rl("automobile_data"), DataComponentType.<AutomobileData>builder()
            .persistent(AutomobileData.CODEC).networkSynchronized(AutomobileData.STREAM_CODEC).build()));
    public static final Registered<AutomobileItem> AUTOMOBILE = register("automobile", AutomobileItem::new);
    public static final Registered<AutomobileComponentItem<AutomobileFrame>> AUTOMOBILE_FRAME = register("automobile_frame",
        properties -> new AutomobileComponentItem<>(properties, "frame", AutomobileFrame.REGISTRY, AutomobileFrame::isEmpty));
    public static final Registered<AutomobileComponentItem<AutomobileWheel>> AUTOMOBILE_WHEEL = register("automobile_wheel",
        properties -> new AutomobileComponentItem<>(properties, "wheel", AutomobileWheel.REGISTRY, AutomobileWheel::isEmpty));
    public static final Registered<AutomobileComponentItem<AutomobileEngine>> AUTOMOBILE_ENGINE = register("automobile_engine",
        properties -> new AutomobileComponentItem<>(properties, "engine", AutomobileEngine.REGISTRY, AutomobileEngine::isEmpty));

    private AutomobilityItems() {}

    public static void init() {}

    private static <T extends Item> Registered<T> register(String name, Function<Item.Properties, T> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Automobility.rl(name));
        // The key is created first and set on the properties handed to the factory, so the item is
        // built already carrying its id. The same key is then used to register it.
        return Registered.of(Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key))));
    }
}
