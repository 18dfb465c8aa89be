/*
 * Keeps the process-wide registry of garage transfer participants and a single installed Authority
 * that answers blocked and quietLoading queries. Participants register until sealRegistration
 * runs; the static helpers defer to whichever Authority is current. With no authority, blocked
 * reports true for any valid input and quietLoading reports false.
 */
package io.github.sylavo.automobility.automobile.garage;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class GarageTransferAccess {
	private GarageTransferAccess() {
	}

	public interface Authority {
		boolean blocked(MinecraftServer server, UUID vehicleId);

		boolean quietLoading(MinecraftServer server, UUID vehicleId);

		boolean blocked(AutomobileEntity car);

		boolean quietLoading(AutomobileEntity car);
	}

	private static volatile Authority authority;
	/**
	 * A TreeMap keeps ids sorted, so participants() lists owners in id order; all access goes
	 * through the class lock.
	 */
	private static final Map<String, GarageTransferParticipant> OWNERS = new TreeMap<>();
	private static boolean sealed;

	/** Pre-seal registration; rejects malformed or duplicate owners and caps the count at 16. */
	public static synchronized boolean register(GarageTransferParticipant owner) {
		// Returns false instead of throwing: for example id "Fuel" fails the lowercase pattern, a
		// repeated id is refused, and a 17th owner is refused once 16 are held.
		if (sealed || owner == null || owner.apiVersion() != GarageTransferParticipant.API_VERSION ||
			owner.capsuleVersion() < 1 || owner.id() == null || !owner.id().matches("[a-z0-9_]{1,48}") ||
			OWNERS.containsKey(owner.id()) || OWNERS.size() >= 16) {
			return false;
		}
		OWNERS.put(owner.id(), owner);
		return true;
	}

	public static synchronized List<GarageTransferParticipant> participants() {
		return List.copyOf(OWNERS.values());
	}

	public static synchronized void sealRegistration() {
		sealed = true;
	}

	/**
	 * Unlike register, install throws on null or on a second install.
	 */
	public static void install(Authority installed) {
		if (installed == null || authority != null) {
			throw new IllegalStateException("Garage authority installs once");
		}
		authority = installed;
	}

	public static boolean blocked(MinecraftServer server, UUID vehicleId) {
		Authority current = authority;
		// Null inputs give false, but valid inputs with no authority installed count as blocked.
		return server != null && vehicleId != null && (current == null || current.blocked(server, vehicleId));
	}

	public static boolean blocked(AutomobileEntity car) {
		Authority current = authority;
		// Only cars in a ServerLevel can be blocked; a car in any other level type gives false.
		return car != null && car.level() instanceof ServerLevel && (current == null || current.blocked(car));
	}

	public static boolean quietLoading(MinecraftServer server, UUID vehicleId) {
		Authority current = authority;
		// No authority means no quiet loading, the opposite default from blocked.
		return current != null && server != null && vehicleId != null && current.quietLoading(server, vehicleId);
	}

	public static boolean quietLoading(AutomobileEntity car) {
		Authority current = authority;
		return current != null && car != null && car.level() instanceof ServerLevel && current.quietLoading(car);
	}
}
