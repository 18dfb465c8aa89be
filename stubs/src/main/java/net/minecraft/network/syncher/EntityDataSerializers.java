// Stand-in for Minecraft's EntityDataSerializers: the serializers, numbered for the wire.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;

public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();
    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));

    private EntityDataSerializers() {}

    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static int getSerializedId(EntityDataSerializer<?> serializer) { return SERIALIZERS.indexOf(serializer); }
    public static EntityDataSerializer<?> getSerializer(int id) { return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null; }
}
