/*
 * Keeps one PlayerPacketRateLimiter per server object, created lazily on the first tryAcquire and
 * dropped by clear.
 */
package io.github.sylavo.automobility.util.network;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class Mx5ActionLimiter {
    /**
     * Identity keys mean two distinct server objects never share a limiter, even if equals would
     * match them.
     */
    private static final Map<MinecraftServer, PlayerPacketRateLimiter> SERVERS = new IdentityHashMap<>();

    private Mx5ActionLimiter() {}

    public static boolean tryAcquire(MinecraftServer server, UUID player, long tick) {
        return SERVERS.computeIfAbsent(server, ignored -> new PlayerPacketRateLimiter(4, 16, 20L, 1_200L))
                .tryAcquire(player, tick);
    }

    /**
     * Until this runs, the static map keeps the server and its limiter reachable.
     */
    public static void clear(MinecraftServer server) {
        SERVERS.remove(server);
    }
}
