/*
 * A client-side state machine for a time-limited right to drive a context object at a target.
 * begin sets a nonzero nonce, and request issues numbered Pending entries. receive turns a
 * matching grant into a lease lasting the granted time minus a 100 ms margin, and active and
 * target report it until it expires. cancel and end clear the lease. Times are System.nanoTime
 * values; durations are milliseconds. ForwardOwnership and SequenceGate are standalone helpers
 * that track a confirmation flag and an increasing sequence for a single nonce.
 */
package io.github.obredor.momentum.network;

/** Bounded client-to-server cruise-motor ownership state machine. */
public final class CruiseMotorLease<C> {
    /**
     * The longest lease accepted, 1 s; a grant above this is refused.
     */
    public static final int LEASE_MS = 1_000;
    /**
     * This margin is subtracted from the granted time, so the client lease ends first.
     */
    public static final int CLIENT_MARGIN_MS = 100;
    /**
     * A lease with an unchanged target is renewed once it is 250 ms old.
     */
    public static final int RENEW_MS = 250;

    private long nonce;
    private long sequence;
    private long grantSent;
    private C context;
    private float target;
    private int durationMs;
    private Pending<C> pending;

    public record Pending<C>(long sequence, C context, float target, long sentNanos, boolean renewal) {}

    public void begin(long nonce) {
        if (nonce == 0L) throw new IllegalArgumentException("Nonzero feature nonce");
        this.nonce = nonce; sequence = 0L; clear();
    }

    public void end() { clear(); nonce = 0L; sequence = 0L; }

    private void clear() {
        context = null;
        durationMs = 0;
        pending = null;
    }

    public static boolean fresh(long sent, long now, int ms) {
        // True while the age lies in [0, ms) milliseconds and ms lies in (0, LEASE_MS]. For
        // example, ms 900 with an age of 950 ms gives false. A negative age also fails.
        long age = now - sent;
        return ms > 0 && ms <= LEASE_MS && age >= 0L && age < (long) ms * 1_000_000L;
    }

    public boolean active(C key, long now) {
        // The context is compared by identity; nonce 0 means the lease has ended.
        return nonce != 0L && context == key && fresh(grantSent, now, durationMs);
    }

    public float target(C key, long now) { return active(key, now) ? target : Float.NaN; }

    public boolean waiting(long now) {
        // A pending request is awaited for 900 ms; after that, needsRequest allows a resend.
        return pending != null && fresh(pending.sentNanos, now, LEASE_MS - CLIENT_MARGIN_MS);
    }

    public boolean needsRequest(C key, float requested, long now) {
        // No request is needed while an identical one is awaited. A matching active lease needs
        // only a renewal once it is RENEW_MS old. Anything else needs a request: a new key, a new
        // target or an expired lease.
        if (waiting(now) && pending.context == key
                && Float.floatToIntBits(pending.target) == Float.floatToIntBits(requested)) return false;
        if (active(key, now) && Float.floatToIntBits(target) == Float.floatToIntBits(requested))
            return now - grantSent >= RENEW_MS * 1_000_000L;
        return true;
    }

    private long next() {
        // At Long.MAX_VALUE the lease ends instead of wrapping, and returning 0 signals this to
        // callers.
        if (nonce == 0L || sequence == Long.MAX_VALUE) { end(); return 0L; }
        return ++sequence;
    }

    public Pending<C> request(C key, float requested, long now) {
        if (key == null || !Float.isFinite(requested) || requested < 0f) return null;
        boolean renewal = active(key, now)
                && Float.floatToIntBits(target) == Float.floatToIntBits(requested);
        long seq = next();
        if (seq == 0L) return null;
        // A changed target drops the current lease at once, so target() is NaN until the new grant
        // arrives.
        if (!renewal) { context = null; durationMs = 0; }
        return pending = new Pending<>(seq, key, requested, now, renewal);
    }

    public boolean receive(long nonce, long seq, C key, float approved, boolean accepted, int ms, long now) {
        Pending<C> p = pending;
        // Only the reply to the latest pending request is considered, and it is consumed even if
        // it is then refused.
        if (p == null || nonce == 0L || nonce != this.nonce
                || seq != p.sequence || key != p.context) return false;
        pending = null;
        // Refuses a grant that is refused by the server, approves a target other than the one
        // requested, has a duration outside (100, 1000] ms, or arrives after the shortened
        // duration measured from send time.
        if (!accepted || !Float.isFinite(approved)
                || Float.floatToIntBits(approved) != Float.floatToIntBits(p.target)
                || ms <= CLIENT_MARGIN_MS || ms > LEASE_MS
                || !fresh(p.sentNanos, now, ms - CLIENT_MARGIN_MS)) {
            context = null; durationMs = 0; return false;
        }
        // Timing starts at send time, so network delay uses up the lease. For example, a 1000 ms
        // grant for a request sent at t lasts until t plus 900 ms.
        context = key; target = approved; grantSent = p.sentNanos; durationMs = ms - CLIENT_MARGIN_MS;
        return true;
    }

    /** Supersede any pending grant and make the subsequent withdrawal authoritative. */
    public long cancel() { long seq = next(); clear(); return seq; }

    public long nonce() { return nonce; }
    public Pending<C> pending() { return pending; }

    /** Tracks whether a forwarded lease has been confirmed. */
    public static final class ForwardOwnership {
        private boolean confirmed;
        public void offer() { confirmed = false; }
        public void confirm() { confirmed = true; }
        /** Returns whether this forward should withdraw a server lease now. */
        public boolean withdraw(boolean manualForward) {
            // The confirmation is consumed on every call, so an immediate second call returns
            // false.
            boolean remove = confirmed && !manualForward;
            confirmed = false;
            return remove;
        }
    }

    /** Accept at most one request identity and a strictly increasing sequence. */
    public static final class SequenceGate {
        private long nonce, last;
        public boolean accept(long nonce, long sequence) {
            // The first nonce accepted is then fixed, and other nonces are refused. Each sequence
            // must exceed the last: after 5, both 5 and 3 fail and 6 passes.
            if (nonce == 0L || sequence <= 0L || sequence <= last) return false;
            if (this.nonce != 0L && this.nonce != nonce) return false;
            this.nonce = nonce; last = sequence; return true;
        }
        public long nonce() { return nonce; }
        public long last() { return last; }
    }
}
