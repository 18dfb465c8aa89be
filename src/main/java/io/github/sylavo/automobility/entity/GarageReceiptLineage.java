/*
 * Decides whether a parked garage entry may follow a journal entry. With no previous entry, the
 * stored entity must have no carrier tag. Otherwise the entry must be finalized and decided, and
 * the side chosen by the decision must hold an inactive carrier for the same vehicle and
 * dimension. Its receipt must also equal the encoded entry.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;

public final class GarageReceiptLineage {
	private GarageReceiptLineage() {}

	public static boolean accepts(
			GarageTransferJournal.Entry previous,
			GarageStorage.Entry receipt
	) {
		if (receipt == null || receipt.entity() == null
				|| receipt.state() != GarageStorage.State.PARKED) return false;
		if (previous == null) return !receipt.entity().contains("automobility:garage_carrier");
		if (!previous.finalized()
				|| previous.decision() == GarageTransferParticipant.Decision.UNDECIDED) return false;
		try {
			CompoundTag resolved = previous.decision()
					== GarageTransferParticipant.Decision.COMMIT ? previous.after() : previous.before();
			GarageCarrierAdmission.Carrier carrier =
					GarageCarrierAdmission.Carrier.read(resolved);
			CompoundTag original = resolved.getCompound("receipt").orElseThrow();
			return !carrier.active()
					&& carrier.vehicle().equals(receipt.id())
					&& carrier.dimension().equals(receipt.dimension())
					&& original.equals(GarageStorage.encodeEntry(receipt));
		} catch (IOException | RuntimeException invalid) {
			return false;
		}
	}
}
