/*
 * Exposes public, reassignable hooks: serverChanged receives changed automobiles, peerCompatible
 * decides per player, and clientRequest receives decoded actions.
 */
package io.github.sylavo.automobility.util.network.content;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** Replaceable MX5 content hooks; the defaults do nothing. */
public final class Mx5MovingPartsSync {
	private Mx5MovingPartsSync() {}

	public static Consumer<AutomobileEntity> serverChanged = e -> {};

	/**
	 * Until it is replaced, no player is treated as compatible.
	 */
	public static Predicate<ServerPlayer> peerCompatible = p -> false;

	public static Consumer<Mx5Action> clientRequest = a -> {};
}
