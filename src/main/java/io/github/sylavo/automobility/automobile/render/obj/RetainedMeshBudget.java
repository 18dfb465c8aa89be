/*
 * Callers reserve an upper bound, report actual allocations against it, and close it to return
 * what was not used. Allocations move bytes from reserved to live, and freed removes live bytes.
 * All counters share the budget's monitor.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Tracks live and reserved retained mesh bytes against one byte limit. */
public final class RetainedMeshBudget {
	/**
	 * Identity set of open reservations, so cancelPending can close each of them.
	 */
	private final Set<Reservation> pending = Collections.newSetFromMap(new IdentityHashMap<>());
	private final long limit;
	private long reserved;
	private long live;
	private long peak;

	public RetainedMeshBudget(long limit) {
		if (limit <= 0) throw new IllegalArgumentException("Positive byte limit required");
		this.limit = limit;
	}

	public synchronized Reservation reserve(long upperBytes) {
		// Null when the request is not positive or exceeds the headroom; with limit 1000, live 300
		// and reserved 200, reserve(600) fails and reserve(500) succeeds.
		if (upperBytes <= 0 || upperBytes > limit - live - reserved) return null;
		reserved += upperBytes;
		peak = Math.max(peak, live + reserved);
		var result = new Reservation(upperBytes);
		pending.add(result);
		return result;
	}

	public synchronized void cancelPending() {
		// Iterates a copy because close removes each reservation from pending.
		for (var reservation : pending.toArray(Reservation[]::new)) reservation.close();
	}

	public synchronized void freed(long bytes) {
		if (bytes <= 0 || bytes > live) {
			throw new IllegalStateException("Invalid GPU retirement");
		}
		live -= bytes;
	}

	public synchronized long liveBytes() {
		return live;
	}

	public synchronized long reservedBytes() {
		return reserved;
	}

	public synchronized long peakBytes() {
		return peak;
	}

	public final class Reservation implements AutoCloseable {
		private long remaining;
		private boolean closed;

		private Reservation(long remaining) {
			this.remaining = remaining;
		}

		public boolean permits(long bytes) {
			synchronized (RetainedMeshBudget.this) {
				return !closed && bytes > 0 && bytes <= remaining;
			}
		}

		public void allocated(long bytes) {
			synchronized (RetainedMeshBudget.this) {
				// Re-enters the same monitor; a closed reservation or an overdraw throws.
				if (!permits(bytes)) {
					throw new IllegalStateException("Allocation exceeds reserved GPU bytes");
				}
				remaining -= bytes;
				reserved -= bytes;
				live += bytes;
			}
		}

		@Override
		public void close() {
			synchronized (RetainedMeshBudget.this) {
				if (closed) return;
				reserved -= remaining;
				remaining = 0;
				closed = true;
				pending.remove(this);
			}
		}
	}
}
