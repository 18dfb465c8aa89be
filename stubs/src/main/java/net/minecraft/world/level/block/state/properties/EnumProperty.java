// Stand-in for Minecraft's EnumProperty: a block state property over some constants of an enum.
package net.minecraft.world.level.block.state.properties;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name) {
        super(name);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        // Unlike Minecraft, the type and allowed values are not kept.
        return new EnumProperty<>(name);
    }
}
