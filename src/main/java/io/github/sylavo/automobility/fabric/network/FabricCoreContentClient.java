/*
 * Runs the client half of the vehicle-content handshake during the configuration phase. Connection
 * events begin, complete and clear a CoreClientContentSession tied to the underlying Connection.
 * The challenge receiver answers on the client thread by replying with the echoed nonce, or by
 * disconnecting when the required content is not accepted. NewVehicleContent reads its
 * availability from the same session.
 */
package io.github.sylavo.automobility.fabric.network;

import io.github.sylavo.automobility.fabric.mixin.ClientContentConnectionAccess;
import io.github.sylavo.automobility.item.NewVehicleContent;
import io.github.sylavo.automobility.util.network.content.CoreClientContentSession;
import io.github.sylavo.automobility.util.network.content.CoreContentChallenge;
import io.github.sylavo.automobility.util.network.content.CoreContentProtocol;
import io.github.sylavo.automobility.util.network.content.CoreContentReply;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public final class FabricCoreContentClient {
    private FabricCoreContentClient() {}

    /**
     * Both play and configuration listeners extend ClientCommonPacketListenerImpl, so this one
     * cast through the accessor serves every registered event here.
     */
    private static Connection connection(ClientCommonPacketListenerImpl listener) {
        return ((ClientContentConnectionAccess)listener).automobility$getContentConnection();
    }

    public static void initialize() {
        NewVehicleContent.setClientAvailability(() -> CoreClientContentSession.supports(1));

        ClientConfigurationConnectionEvents.START.register((listener, client) ->
            CoreClientContentSession.begin(connection(listener)));
        ClientConfigurationConnectionEvents.COMPLETE.register((listener, client) ->
            CoreClientContentSession.complete(connection(listener)));
        ClientConfigurationConnectionEvents.DISCONNECT.register((listener, client) -> {
            // The connection is read when the event fires, and the clear then runs on the client
            // thread against that captured connection.
            var old = connection(listener);
            client.execute(() -> CoreClientContentSession.clear(old));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            var old = connection(listener);
            client.execute(() -> CoreClientContentSession.clear(old));
        });

        ClientConfigurationNetworking.registerGlobalReceiver(CoreContentChallenge.TYPE, (challenge, context) -> {
            // Listener, connection and sender are captured on the network thread, and the checks
            // below run later on the client thread against these captured values.
            var listener = context.packetListener();
            var connection = connection(listener);
            var sender = context.responseSender();
            context.client().execute(() -> {
                // A challenge is dropped if it arrives for a session already cleared, on a closed
                // connection, or after the listener was replaced, so a late packet cannot act on a
                // newer connection.
                if (!CoreClientContentSession.isCurrent(connection) || !connection.isConnected() ||
                        connection.getPacketListener() != listener) {
                    return;
                }
                // Disconnect right away when the server requires content this client does not support.
                if (!CoreContentProtocol.accepts(challenge.revision(), challenge.nonce(),
                        67, challenge.required())) {
                    CoreClientContentSession.clear(connection);
                    sender.disconnect(Component.literal("This server requires newer Automobility vehicle content. Please update Automobility on your client."));
                } else if (CoreClientContentSession.accepts(connection, challenge)) {
                    sender.sendPacket(new CoreContentReply(1,
                            challenge.nonce(), 67));
                    CoreClientContentSession.sentReply(connection, challenge);
                }
            });
        });
    }
}
