/*
 * Limits how many packets each player may send, both within one game tick and within a fixed
 * window of ticks. Each player UUID maps to a Window that holds its counters and the tick it was
 * last seen. tryAcquire first sweeps out idle players, then moves the tick and window counters
 * forward, and only then checks both limits. Callers pass the server's tick count. If a tick is
 * earlier than a player's last seen tick, that player's counters start over.
 */
package io.github.sylavo.automobility.util.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

final class PlayerPacketRateLimiter {
	private final int maxPerTick;
	private final int maxPerWindow;
	private final long windowTicks;
	private final long staleAfterTicks;
	private final Map<UUID, Window> players = new HashMap<>();
	/**
	 * Long.MIN_VALUE means no sweep has run yet, so the first tryAcquire call always sweeps.
	 */
	private long lastCleanupTick = Long.MIN_VALUE;

	PlayerPacketRateLimiter(int maxPerTick, int maxPerWindow, long windowTicks, long staleAfterTicks) {
		if (maxPerTick <= 0 || maxPerWindow <= 0 || windowTicks <= 0 || staleAfterTicks <= 0) {
			throw new IllegalArgumentException("Packet limits and tick intervals must be positive");
		}
		this.maxPerTick = maxPerTick;
		this.maxPerWindow = maxPerWindow;
		this.windowTicks = windowTicks;
		this.staleAfterTicks = staleAfterTicks;
	}

	boolean tryAcquire(UUID playerId, long currentTick) {
		cleanupIfNeeded(currentTick);
		Window window = players.computeIfAbsent(playerId, ignored -> new Window(currentTick));
		// When the clock goes backwards, the counters restart rather than letting the elapsed-tick
		// subtraction go negative and keep an old window open.
		if (currentTick < window.lastSeenTick) {
			window.reset(currentTick);
		} else if (currentTick - window.windowStartTick >= windowTicks) {
			window.resetWindow(currentTick);
		}
		if (currentTick != window.currentTick) {
			window.currentTick = currentTick;
			window.requestsThisTick = 0;
		}
		window.lastSeenTick = currentTick;
		// Example with limits 4 and 16 over 20 ticks: four calls at tick 100 succeed and a fifth
		// fails. Four more calls at each of ticks 101 to 103 bring the window to 16, and counting
		// restarts at tick 120. A refused call increments nothing.
		if (window.requestsThisTick >= maxPerTick || window.requestsThisWindow >= maxPerWindow) {
			return false;
		}
		window.requestsThisTick++;
		window.requestsThisWindow++;
		return true;
	}

	int trackedPlayers() {
		return players.size();
	}

	private void cleanupIfNeeded(long currentTick) {
		// A sweep runs only on the first call, when the clock has moved backwards, or once
		// staleAfterTicks have passed since the last sweep. Entries whose last seen tick lies in
		// the future survive a sweep.
		if (lastCleanupTick != Long.MIN_VALUE && currentTick >= lastCleanupTick && currentTick - lastCleanupTick < staleAfterTicks) {
			return;
		}
		Iterator<Window> iterator = players.values().iterator();
		while (iterator.hasNext()) {
			Window window = iterator.next();
			if (currentTick >= window.lastSeenTick && currentTick - window.lastSeenTick >= staleAfterTicks) {
				iterator.remove();
			}
		}
		lastCleanupTick = currentTick;
	}

	private static final class Window {
		private long windowStartTick;
		private long currentTick;
		private long lastSeenTick;
		private int requestsThisTick;
		private int requestsThisWindow;

		private Window(long currentTick) {
			reset(currentTick);
		}

		private void reset(long currentTick) {
			lastSeenTick = currentTick;
			resetWindow(currentTick);
		}

		private void resetWindow(long currentTick) {
			windowStartTick = currentTick;
			this.currentTick = currentTick;
			requestsThisTick = 0;
			requestsThisWindow = 0;
		}
	}
}
