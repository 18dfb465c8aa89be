/*
 * Runs a one-shot server check of a single connection's reply, built from a nonce, the required
 * bits and a start time. challenge produces the payload to send, and reply classifies the answer.
 * Once a reply matches the nonce or arrives after the timeout, the gate closes and every later
 * reply returns CLOSED.
 */
package io.github.sylavo.automobility.util.network.content;

/** Distinguishable, bounded content negotiation for one new connection. */
public final class PendingCoreContentGate {
	public enum Result { ACCEPTED, INCOMPATIBLE, STALE, EXPIRED, CLOSED }

	private final long nonce;
	private final int required;
	private final long started;
	private boolean closed;

	public PendingCoreContentGate(long nonce, int required, long nowNanos) {
		// A zero nonce is refused here because CoreContentProtocol.accepts would fail every reply
		// to it.
		if (nonce == 0 || required < 0) throw new IllegalArgumentException("Valid content gate required");
		this.nonce = nonce;
		this.required = required;
		this.started = nowNanos;
	}

	/**
	 * The checks run in a fixed order: closed, then expiry, then nonce. A STALE reply leaves the
	 * gate open so the matching reply can still arrive.
	 */
	public Result reply(int revision, long replyNonce, int supported, long nowNanos) {
		if (closed) return Result.CLOSED;
		if (expired(nowNanos)) {
			closed = true;
			return Result.EXPIRED;
		}
		if (replyNonce != nonce) return Result.STALE;
		closed = true;
		return CoreContentProtocol.accepts(revision, replyNonce, supported, required)
			? Result.ACCEPTED : Result.INCOMPATIBLE;
	}

	public boolean expired(long nowNanos) {
		// Subtracting before comparing keeps the check correct if the nanosecond counter wraps.
		// With started 0, now 45_000_000_000 already counts as expired.
		return nowNanos - started >= CoreContentProtocol.TIMEOUT_NANOS;
	}

	public CoreContentChallenge challenge() {
		return new CoreContentChallenge(CoreContentProtocol.REVISION, nonce, required);
	}
}
