package io.github.obredor.momentum;

/** Client input decisions for Momentum pedals, cruise resume and reloads. */
public final class MomentumInputPolicy {
	private MomentumInputPolicy() {}

	public record Pedals(boolean brake, boolean drift) {}

	/**
	 * For example, a key bound to both pedals and held down gives brake only, while a controller
	 * drift still counts.
	 */
	public static Pedals pedals(boolean keyboardBrake, boolean keyboardDrift, boolean sharedBinding,
			boolean controllerBrake, boolean controllerDrift) {
		// A shared key is one Automobility pedal click, never a simultaneous
		// brake and drift request. Separately chosen keys can still combine.
		return new Pedals(keyboardBrake || controllerBrake,
			(keyboardDrift && (!keyboardBrake || !sharedBinding)) || controllerDrift);
	}

	/** Cruise-return menus can follow the drive context, but not its shared pedal. */
	public static boolean allowCruiseResume(boolean garageReturnContext, boolean sharedReturnBinding) {
		// Resume is refused only when a garage return context and a shared return binding occur
		// together.
		return !garageReturnContext || !sharedReturnBinding;
	}

	/** Reloading needs a player and no open screen. */
	public static boolean allowReload(boolean playerPresent, boolean screenOpen) {
		return playerPresent && !screenOpen;
	}
}
