/*
 * Tests the client content handshake and the mx5 features it unlocks. game() prepends creative
 * mode to the script and runs a fresh game. screen() cuts out what the n-th "screen" verb printed.
 * The last test drives PendingCoreContentGate and the CoreContentReply codec directly, with a
 * fixed nonce and nanosecond times.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylavo.automobility.util.network.content.CoreContentProtocol;
import io.github.sylavo.automobility.util.network.content.CoreContentReply;
import io.github.sylavo.automobility.util.network.content.PendingCoreContentGate;
import io.github.sylavo.automobility.util.network.content.PendingCoreContentGate.Result;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class HandshakeTest {
	/** Creative, a garage, and the catalog's last page with the MX-5 selected. */
	private static final List<String> MX5_IN_GARAGE = List.of("setblock 1 64 1 automobility:garage", "use 1 64 1",
		"click 6", "tick", "click 12", "tick", "click 12", "tick", "click 8", "tick");
	/** The settings of the car the player looks at or drives (owners who do not drive go through the access screen). */
	private static final String SETTINGS = "key key.automobility.vehicle_settings";

	/**
	 * Every script starts in creative mode, followed by the shared head and then the test's own
	 * lines.
	 */
	private static String game(List<String> head, String... tail) throws Exception {
		List<String> lines = new ArrayList<>(List.of("cmd gamemode creative"));
		lines.addAll(head);
		lines.addAll(List.of(tail));
		return Game.run(lines.toArray(String[]::new));
	}

	/** What the n-th "screen" verb printed. */
	private static String screen(String out, int n) {
		// With limit -1, index n + 1 is the text after the n-th "> screen" echo; cutting at the
		// next "> " keeps only that verb's output.
		return out.split("> screen\n", -1)[n + 1].split("\n> ", 2)[0];
	}

	@Test
	void aRemoteClientGetsTheContentBitsAndAVanillaClientIsRefused() throws Exception {
		List<String> head = new ArrayList<>(List.of("leave", "join --remote"));
		head.addAll(MX5_IN_GARAGE);
		// A remote client must see the mx5 texture, ride the car, and get Stop wink after the
		// dance key; a vanilla client is then refused with the compatibility message.
		String out = game(head, "screen", "click 17", "tick 3", "entities", "key key.automobility.mx5_headlight_dance", "tick",
			SETTINGS, "tick", "click 2", "tick", "screen", "close", "leave", "join --vanilla");
		assertTrue(out.contains("joined as Player (remote connection)"), out);
		assertTrue(screen(out, 0).contains("automobile/frame/mx5_na.png"), out);
		assertTrue(out.matches("(?s).*> entities\n.*automobility:automobile [^\n]* riders #.*"), out);
		assertTrue(screen(out, 1).contains("\"Stop wink\"") && screen(out, 1).contains("\"End test drive\""), out);
		assertTrue(out.contains("> join --vanilla\ndisconnected: This server needs a compatible Automobility"), out);
	}

	@Test
	void theMx5HoodAndDanceAnimateOnTheDriverAndOnAWatcher() throws Exception {
		// The host opens the hood and starts the dance; a second remote player then looks at car 3
		// and sees the same states, and after 80 more ticks Headlight wink shows again.
		String out = game(MX5_IN_GARAGE, "click 13", "tick 5", "close", "interact 3", "tick", SETTINGS, "tick", "click 1",
			"click 9", "tick", "screen", "close", "key key.automobility.mx5_headlight_dance", "tick", SETTINGS, "tick",
			"click 2", "tick", "screen", "close",
			"join --remote", "look 3", SETTINGS, "tick", "click 8", "click 1", "tick", "screen", "click 2", "tick", "screen",
			"tick 80", "screen");
		assertTrue(screen(out, 0).contains("\"Close hood\""), out);
		assertTrue(screen(out, 1).contains("\"Stop wink\""), out);
		assertTrue(out.contains("joined as Player2 (remote connection)"), out);
		assertTrue(screen(out, 2).contains("\"Close hood\""), out);
		assertTrue(screen(out, 3).contains("\"Stop wink\""), out);
		assertTrue(screen(out, 4).contains("\"Headlight wink\""), out);
	}

	@Test
	void mx5RequestsBeyondFourATickAreRefused() throws Exception {
		String out = game(MX5_IN_GARAGE, "click 13", "tick 5", "close", "look 3", SETTINGS, "tick", "click 8", "click 1",
			"click 9", "click 9", "click 9", "click 9", "click 9", "tick", "state 3", "click 9", "tick", "state 3");
		// Five hood toggles in one tick leave the hood closed (0b), and one more on the next tick
		// opens it (1b); the regex pulls the two characters after mx5HoodOpen.
		List<String> hood = out.lines().filter(l -> l.startsWith("state #3")).map(l -> l.replaceAll(".*mx5HoodOpen:(..).*", "$1")).toList();
		assertEquals(List.of("0b", "1b"), hood, out);
	}

	@Test
	void theContentGateRefusesWrongLateAndStaleReplies() {
		// Times are nanoseconds offset from t; a gate accepts one reply that carries its nonce
		// before t + TIMEOUT_NANOS.
		long nonce = 42L, t = 1_000L, timeout = CoreContentProtocol.TIMEOUT_NANOS;
		PendingCoreContentGate gate = new PendingCoreContentGate(nonce, CoreContentProtocol.REQUIRED, t);
		// Nonce 41 is STALE and leaves the gate open, so the correct nonce is still ACCEPTED, and
		// any reply after that finds the gate CLOSED.
		assertEquals(Result.STALE, gate.reply(1, 41L, 67, t));
		assertEquals(Result.ACCEPTED, gate.reply(1, nonce, 67, t + 1));
		assertEquals(Result.CLOSED, gate.reply(1, nonce, 67, t + 2));
		// A reply whose first field is 2 is INCOMPATIBLE; one with 1 in the last field is too, and
		// that failure also closes the gate.
		assertEquals(Result.INCOMPATIBLE, new PendingCoreContentGate(nonce, 3, t).reply(2, nonce, 67, t));
		PendingCoreContentGate noMx5 = new PendingCoreContentGate(nonce, 3, t);
		assertEquals(Result.INCOMPATIBLE, noMx5.reply(1, nonce, 1, t));
		assertEquals(Result.CLOSED, noMx5.reply(1, nonce, 67, t));
		PendingCoreContentGate late = new PendingCoreContentGate(nonce, 3, t);
		// One nanosecond before the deadline the gate is still open, and a reply at exactly t +
		// timeout is EXPIRED.
		assertFalse(late.expired(t + timeout - 1));
		assertEquals(Result.EXPIRED, late.reply(1, nonce, 67, t + timeout));
		// A valid reply plus one trailing byte must fail to decode, so the codec rejects leftover
		// bytes.
		FriendlyByteBuf longer = new FriendlyByteBuf(Unpooled.buffer().writeInt(1).writeLong(nonce).writeInt(67).writeByte(0));
		assertThrows(DecoderException.class, () -> CoreContentReply.CODEC.decode(longer));
	}
}
