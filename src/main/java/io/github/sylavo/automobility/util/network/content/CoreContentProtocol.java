/*
 * Holds the capability bit flags, the revision, the timeout and the acceptance rule shared by the
 * server gate and the client session.
 */
package io.github.sylavo.automobility.util.network.content;

/** Capability bits and acceptance rule for content negotiation. */
public final class CoreContentProtocol {
	public static final int REVISION = 1;
	public static final int TRIO_CONTENT = 1;
	public static final int MX5_ANIMATION = 2;
	public static final int GARAGE_PODIUM = 4;
	public static final int GARAGE_POLISH = 8;
	public static final int GARAGE_WORKSHOP = 16;
	public static final int GARAGE_PICKER = 32;
	public static final int GARAGE_TEST_DRIVE = 64;
	/**
	 * The supported mask is 1 | 2 | 64 = 67; garage bits 4 through 32 are defined but not
	 * advertised.
	 */
	public static final int SUPPORTED = TRIO_CONTENT | MX5_ANIMATION
		| GARAGE_TEST_DRIVE;
	public static final int REQUIRED = TRIO_CONTENT | MX5_ANIMATION;
	/**
	 * That is 45 seconds, compared against elapsed nanoseconds in PendingCoreContentGate.expired.
	 */
	public static final long TIMEOUT_NANOS = 45_000_000_000L;
	private CoreContentProtocol() {}
	public static boolean accepts(int revision, long nonce, int supported, int required) {
		// A zero nonce is always rejected. With supported 67, required 3 passes (67 & 3 = 3) and
		// required 8 fails (67 & 8 = 0).
		return revision == REVISION && nonce != 0L && supported >= 0 && required >= 0 && (supported & required) == required;
	}
}
