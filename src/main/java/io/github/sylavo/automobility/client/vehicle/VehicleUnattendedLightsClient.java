package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.util.network.ClientPackets;
import io.github.sylavo.automobility.util.network.VehicleUnattendedLightPackets;

/** Client side of the unattended lights channel: the last state the server reported, and requests. */
public final class VehicleUnattendedLightsClient {
    private static VehicleUnattendedLightPackets.State last;

    private VehicleUnattendedLightsClient() {}

    /** The reported state, only while it names this very car by id and UUID. */
    public static VehicleUnattendedLightPackets.State state(AutomobileEntity car) {
        var value = last;
        return value != null && car != null && value.entity() == car.getId() && value.identity().equals(car.getUUID())
                ? value : null;
    }

    /** A null delay only asks for the current state; the reply arrives through receive. */
    public static void request(AutomobileEntity car, Integer seconds) {
        if (car == null) return;
        ClientPackets.send(Automobility.rl("vehicle_unattended_lights"), VehicleUnattendedLightPackets.encodeRequest(
                new VehicleUnattendedLightPackets.Request(car.getId(), car.getUUID(), seconds != null,
                        seconds == null ? 0 : seconds)));
    }

    public static void receive(VehicleUnattendedLightPackets.State state) { last = state; }

    /** Forgets the state when leaving a world. */
    public static void clear() { last = null; }
}
