/*
 * Empty payload registered in both directions whose role is to be sendable. On the server,
 * negotiated treats a driver as supporting reverse drive when ServerPlayNetworking.canSend reports
 * that their client registered this type. On the client side, the answer comes from a predicate
 * supplied through installClient. The codec writes nothing and always decodes to the shared
 * INSTANCE.
 */
package io.github.obredor.momentum.network;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Empty marker payload advertising support for Momentum's reverse drive. */
public record ReverseDriveCapability() implements CustomPacketPayload {
    public static final ReverseDriveCapability INSTANCE = new ReverseDriveCapability();
    public static final CustomPacketPayload.Type<ReverseDriveCapability> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("momentum",
                    "reverse_acceleration_v1"));
    public static final StreamCodec<FriendlyByteBuf, ReverseDriveCapability> CODEC =
            StreamCodec.of((buffer, value) -> { }, buffer -> INSTANCE);

    /**
     * Refuses every car until installClient replaces it, and it is consulted only for cars in a
     * client-side level.
     */
    private static Predicate<AutomobileEntity> client = car -> false;

    public static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
        // The receiver does nothing, but registering it advertises the channel to clients.
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) -> { });
    }

    public static void installClient(Predicate<AutomobileEntity> predicate) {
        client = predicate;
    }

    public static boolean negotiated(AutomobileEntity car) {
        if (car == null || car.isRemoved()) return false;
        if (car.level().isClientSide()) return client.test(car);
        // The controlling passenger must be a live ServerPlayer riding this car in the same level
        // and driving it. Its connection must be open, it must be the player list's instance for
        // its UUID, and its client must accept this payload.
        return car.getControllingPassenger() instanceof ServerPlayer actor
                && actor.isAlive()
                && actor.getVehicle() == car
                && actor.level() == car.level()
                && car.isDriving(actor)
                && actor.connection != null
                && actor.connection.isAcceptingMessages()
                && actor.level().getServer().getPlayerList()
                .getPlayer(actor.getUUID()) == actor
                && ServerPlayNetworking.canSend(actor, TYPE);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
