/*
 * Defines the item that spawns a car from the AutomobileData held in its stack, along with the
 * static list of prefab cars offered in creative. Built-in prefabs are added when the class
 * initializes, and more can be appended through addPrefabs; the creative listing walks this list
 * in order. Placing the item on the server resolves the data's frame, wheel and engine keys in the
 * level's registries and builds the entity. It then applies the light and signal settings, adds
 * the car to the level and uses up one item unless the player is in creative.
 */
package io.github.sylavo.automobility.item;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.AutomobileData;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Places the car its AutomobileData describes. PREFABS is the garage catalog, in order. */
public class AutomobileItem extends Item implements CustomCreativeOutput {
    /**
     * The list is mutable and shared, so prefabs added after the static block appear after the
     * built-ins.
     */
    public static final List<AutomobileData> PREFABS = new ArrayList<>();

    static {
        // Adds one standard car per frame colour, each on standard wheels with the iron engine.
        // For example, colour "red" gives frame id standard_red.
        for (String color : AutomobileFrame.COLORS) {
            addPrefabs(builtIn("standard_" + color, "standard", AutomobileEngine.IRON));
        }
        // Adds four tractors, all on tractor wheels with the stone engine.
        for (String color : new String[] {"red", "yellow", "green", "blue"}) {
            addPrefabs(builtIn(color + "_tractor", "tractor", AutomobileEngine.STONE));
        }
        addPrefabs(builtIn("motorcar", "carriage", AutomobileEngine.COPPER),
            builtIn("rickshaw", "steel", AutomobileEngine.STONE),
            builtIn("c_arr", "off_road", AutomobileEngine.IRON),
            builtIn("shopping_cart", "steel", AutomobileEngine.STONE),
            builtIn("pineapple", "street", AutomobileEngine.GOLD));
    }

    public AutomobileItem(Properties properties) {
        super(properties);
    }

    public static void addPrefabs(AutomobileData... prefabs) {
        // Prefabs are appended in argument order.
        PREFABS.addAll(List.of(prefabs));
    }

    /** Built-in prefabs are named after their frame and start with the lights off. */
    private static AutomobileData builtIn(String frame, String wheel, ResourceKey<AutomobileEngine> engine) {
        // The frame id also serves as the prefab's name id, and the wheel string becomes a wheel
        // key in the mod's namespace.
        return AutomobileData.prefab(Automobility.rl(frame), ResourceKey.create(AutomobileFrame.REGISTRY, Automobility.rl(frame)),
            ResourceKey.create(AutomobileWheel.REGISTRY, Automobility.rl(wheel)), engine, VehicleLightMode.OFF);
    }

    @Override
    public Component getName(ItemStack stack) {
        AutomobileData data = stack.get(AutomobilityItems.AUTOMOBILE_DATA.require());
        return data == null ? super.getName(stack) : data.name();
    }

    /** The car is placed unclaimed where the player clicked, facing the player's way. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        AutomobileData data = stack.get(AutomobilityItems.AUTOMOBILE_DATA.require());
        // A stack without car data fails on both sides.
        if (data == null) return InteractionResult.FAIL;
        // The client reports success without spawning anything; only the server builds the car.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        var registries = level.registryAccess();
        var frame = registries.lookupOrThrow(AutomobileFrame.REGISTRY).get(data.frame());
        var wheel = registries.lookupOrThrow(AutomobileWheel.REGISTRY).get(data.wheel());
        var engine = registries.lookupOrThrow(AutomobileEngine.REGISTRY).get(data.engine());
        // If any part key is no longer registered, placement fails and the item is kept.
        if (frame.isEmpty() || wheel.isEmpty() || engine.isEmpty()) return InteractionResult.FAIL;
        AutomobileEntity car = new AutomobileEntity(level);
        car.setComponents(frame.get(), wheel.get(), engine.get());
        car.setVehicleLightMode(data.lightMode());
        car.setVehicleSignalAutoCancelEnabled(data.signalAutoCancel());
        car.setVehicleComfortSignalsEnabled(data.comfortSignals());
        Vec3 pos = context.getClickLocation();
        car.setPos(pos.x, pos.y, pos.z);
        car.setYRot(context.getRotation());
        // If the level refuses the entity, the item is kept.
        if (!level.addFreshEntity(car)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // When there is no player, the item is consumed as well.
        if (player == null || !player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Every prefab the content gate and the registries allow. */
    @Override
    public void provideCreativeOutput(Consumer<ItemStack> out, HolderLookup.Provider registries) {
        for (AutomobileData prefab : PREFABS) {
            // The stack comes from the prefab itself, so it carries that prefab's data.
            if (NewVehicleContent.allowsPrefab(prefab, registries)) out.accept(prefab.asStack());
        }
    }
}
