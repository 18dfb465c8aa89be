/*
 * Holds the replicated visual state of the hood, the show flags and the show-active bit, versioned
 * by a random positive epoch and a sequence number. Local changes through update bump the sequence
 * only when a value differs. applyRemote accepts a peer's state once, and after that only later
 * sequences in the same epoch. snapshot hands the whole versioned state out.
 */
package io.github.sylavo.automobility.automobile.light;

import java.util.concurrent.ThreadLocalRandom;

public final class Mx5MovingParts {
	private long epoch;
	private long sequence = 1L;
	private boolean remoteBound;
	private boolean hood;
	private boolean showActive;
	private int flags;

	public Mx5MovingParts() {
		this(ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE));
	}

	public Mx5MovingParts(long epoch) {
		if (epoch <= 0L) throw new IllegalArgumentException("Positive incarnation required");
		this.epoch = epoch;
	}

	public boolean update(boolean hood, int flags, boolean showActive) {
		requireValid(flags, showActive);
		// Repeating the same state returns false without a new sequence, so no empty versions are
		// produced.
		if (this.hood == hood && this.flags == flags && this.showActive == showActive) return false;
		this.hood = hood;
		this.flags = flags;
		this.showActive = showActive;
		// The sequence cannot wrap; when it is exhausted this throws instead.
		if (this.sequence == Long.MAX_VALUE) throw new IllegalStateException("Visual sequence exhausted");
		this.sequence++;
		return true;
	}

	public boolean applyRemote(long epoch, long sequence, boolean hood, int flags, boolean showActive) {
		if (epoch <= 0L || sequence <= 0L || !valid(flags, showActive)) return false;
		// The first accepted remote state binds this instance to its epoch; afterwards a different
		// epoch or a stale or repeated sequence is rejected.
		if (this.remoteBound && (this.epoch != epoch || sequence <= this.sequence)) return false;
		this.epoch = epoch;
		this.sequence = sequence;
		this.hood = hood;
		this.flags = flags;
		this.showActive = showActive;
		this.remoteBound = true;
		return true;
	}

	public Snapshot snapshot() {
		return new Snapshot(this.epoch, this.sequence, this.hood, this.flags, this.showActive);
	}
	public long epoch() { return this.epoch; }
	public boolean remoteBound() { return this.remoteBound; }
	public boolean hood() { return this.hood; }
	public int flags() { return this.flags; }
	public boolean showActive() { return this.showActive; }

	public static boolean valid(int flags, boolean showActive) {
		// Flags must be zero or a well-formed active show value, and nonzero flags also need
		// showActive.
		return (flags == 0 || Mx5HeadlightDance.activeFromPacked(flags)) && (showActive || flags == 0);
	}

	private static void requireValid(int flags, boolean showActive) {
		if (!valid(flags, showActive)) throw new IllegalArgumentException("Invalid popup state");
	}

	public record Snapshot(long epoch, long sequence, boolean hood, int flags, boolean active) {}
}
