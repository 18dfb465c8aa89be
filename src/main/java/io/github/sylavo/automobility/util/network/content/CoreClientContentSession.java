/*
 * Tracks the client's side of content negotiation in static state owned by the listener object
 * passed to begin. begin claims ownership and enters NEGOTIATING, sentReply records the granted
 * capabilities once a challenge passes accepts, and complete settles on NEGOTIATED if a reply went
 * out or LEGACY if none did. sentReply, complete and clear do nothing unless the caller is the
 * current owner, so a replaced listener cannot alter a newer session.
 */
package io.github.sylavo.automobility.util.network.content;

/** Client-owned content capability lifecycle; ownership prevents old disconnects from clearing a newer reply. */
public final class CoreClientContentSession {
	private CoreClientContentSession() {
	}
	public enum State {
		ABSENT,
		NEGOTIATING,
		NEGOTIATED,
		LEGACY
	}
	private static Object owner;
	private static State state = State.ABSENT;
	private static int capabilities;
	private static boolean replySent;
	public static void begin(Object listener) {
		owner = listener;
		state = listener == null ? State.ABSENT : State.NEGOTIATING;
		capabilities = 0;
		replySent = false;
	}
	public static boolean accepts(Object listener, CoreContentChallenge challenge) {
		return listener != null && listener == owner && state == State.NEGOTIATING && !replySent && CoreContentProtocol.accepts(challenge.revision(), challenge.nonce(),
			CoreContentProtocol.SUPPORTED, challenge.required());
	}
	public static void sentReply(Object listener, CoreContentChallenge challenge) {
		if (!accepts(listener, challenge)) return;
		// accepts has already proved every required bit is in SUPPORTED, so this equals required;
		// for example, required 3 stores 3.
		capabilities = challenge.required() & CoreContentProtocol.SUPPORTED;
		replySent = true;
	}
	public static void complete(Object listener) {
		if (listener != owner || state != State.NEGOTIATING) return;
		state = replySent ? State.NEGOTIATED : State.LEGACY;
		// With no reply there are no capabilities to trust, so supports returns false for every
		// feature.
		if (!replySent) capabilities = 0;
	}
	public static boolean isCurrent(Object listener) {
		return listener != null && listener == owner;
	}
	public static boolean supports(int required) {
		// A required value of zero or below never counts as supported. With capabilities 3,
		// required 2 returns true and required 64 returns false.
		return required > 0 && state == State.NEGOTIATED && (capabilities & required) == required;
	}
	public static State state() {
		return state;
	}
	public static void clear(Object listener) {
		if (listener == owner) reset();
	}
	public static void reset() {
		owner = null;
		state = State.ABSENT;
		capabilities = 0;
		replySent = false;
	}
}
