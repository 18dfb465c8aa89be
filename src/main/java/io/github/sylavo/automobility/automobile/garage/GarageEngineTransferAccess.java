package io.github.sylavo.automobility.automobile.garage;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Gate for engine component changes, decided by a single core authority that may be installed once.
 * Without an installed authority no change is permitted.
 */
public final class GarageEngineTransferAccess {
	public interface Authority {
		boolean permitsComponentChange(AutomobileEntity car, Identifier targetEngineId);
	}

	private static Authority authority;

	private GarageEngineTransferAccess() {
	}

	/**
	 * A second install throws and keeps the first authority; a null value fails the null check and
	 * leaves the gate unset.
	 */
	public static synchronized void install(Authority value) {
		if (authority != null) {
			throw new IllegalStateException("Core engine authority already installed");
		}
		authority = Objects.requireNonNull(value);
	}

	public static boolean permitsComponentChange(AutomobileEntity car, Identifier targetEngineId) {
		// The field is read once so the null check and the call use the same authority. With no
		// authority, a null car or a null id, the change is denied.
		var current = authority;
		return current != null && car != null && targetEngineId != null &&
			current.permitsComponentChange(car, targetEngineId);
	}
}
