/*
 * Compares a player's live inventory and stored garage receipt against the before and after images
 * of a transfer journal entry. It writes the after inventory when the entry is judged UNPAID, and
 * confirms a forced player-data save by reading the saved file back. All three steps rely on the
 * same encoding: snapshot turns slot stacks into a {"slots": [...]} compound, which is compared
 * with equals. Receipt and save nonce live on the player through the GaragePlayerReceipt
 * interface, so apply and checkpoint read and write that shared per-player state.
 */
package io.github.sylavo.automobility.entity;

import com.mojang.serialization.DynamicOps;

import io.github.sylavo.automobility.mixin.GaragePlayerDataDirectoryAccess;
import io.github.sylavo.automobility.mixin.GaragePlayerListStorageAccess;
import io.github.sylavo.automobility.util.duck.GaragePlayerReceipt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.PlayerDataStorage;

final class GaragePlayerExchange {
	private GaragePlayerExchange() {
	}

	static CompoundTag snapshot(ServerPlayer actor) {
		// The slot list comes from GarageBatchPlan.snapshot, so which slots are covered is decided
		// there.
		return snapshot(actor, GarageBatchPlan.snapshot(actor.getInventory()));
	}

	/**
	 * Every stack goes through OPTIONAL_CODEC, so empty stacks are encoded as well and each list
	 * position matches its slot position; an encoding error throws.
	 */
	static CompoundTag snapshot(ServerPlayer actor, List<ItemStack> slots) {
		CompoundTag out = new CompoundTag();
		ListTag list = new ListTag();
		// The item codec runs with the player's registry access attached rather than bare NbtOps.
		RegistryOps<Tag> ops = actor.registryAccess().createSerializationContext((DynamicOps<Tag>) NbtOps.INSTANCE);
		for (ItemStack stack : slots) {
			list.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).getOrThrow());
		}
		out.put("slots", list);
		return out;
	}

	static CompoundTag marker(ServerPlayer actor) {
		return ((GaragePlayerReceipt) actor).automobility$garageReceipt();
	}

	static boolean cursorEmpty(ServerPlayer actor) {
		return actor.containerMenu.getCarried().isEmpty();
	}

	static GarageInventoryExchange.State state(ServerPlayer actor, GarageTransferJournal.Entry entry) throws IOException {
		// A stack held on the cursor is outside the snapshot, so the inventory cannot be matched
		// against either image.
		if (!cursorEmpty(actor)) return GarageInventoryExchange.State.UNKNOWN;
		return GarageInventoryExchange.state(
				entry.request(), entry.before(), entry.after(), snapshot(actor), marker(actor)
		);
	}

	static boolean apply(ServerPlayer actor, GarageTransferJournal.Entry entry) throws IOException {
		GarageInventoryExchange.State state = state(actor, entry);
		// PAID means the after state is already in place, so a repeated apply succeeds without
		// writing anything; every state other than UNPAID refuses.
		if (state == GarageInventoryExchange.State.PAID) return true;
		if (state != GarageInventoryExchange.State.UNPAID) return false;
		ListTag slots = GarageInventoryExchange.afterInventory(entry.after()).getListOrEmpty("slots");
		RegistryOps<Tag> ops = actor.registryAccess().createSerializationContext((DynamicOps<Tag>) NbtOps.INSTANCE);
		ArrayList<ItemStack> decoded = new ArrayList<>();
		for (Tag slot : slots) {
			decoded.add(ItemStack.OPTIONAL_CODEC.parse(ops, slot).getOrThrow());
		}
		// Only slots 0 to 35 are overwritten, and the decoded list must hold at least 36 entries
		// or get throws.
		for (int i = 0; i < 36; i++) {
			actor.getInventory().setItem(i, decoded.get(i).copy());
		}
		actor.getInventory().setChanged();
		// The written slots are re-encoded and compared with the after image before the receipt is
		// stored, so a receipt is never recorded for an inventory that differs from it.
		if (!cursorEmpty(actor) || !snapshot(actor).equals(GarageInventoryExchange.afterInventory(entry.after()))) return false;
		((GaragePlayerReceipt) actor).automobility$garageReceipt(GarageInventoryExchange.afterReceipt(entry.after()));
		// The final state check runs with the new receipt in place and must report PAID.
		return state(actor, entry) == GarageInventoryExchange.State.PAID;
	}

	/**
	 * committed chooses whether the after or the before receipt is expected on the player and in
	 * the saved file.
	 */
	static boolean checkpoint(ServerPlayer actor, GarageTransferJournal.Entry entry, boolean committed)
			throws IOException {
		if (!actor.level().dimension().identifier().toString().equals(entry.request().dimension())) return false;
		CompoundTag expected = GarageInventoryExchange.afterReceipt(committed ? entry.after() : entry.before());
		if (!marker(actor).equals(expected) || !cursorEmpty(actor)) return false;
		PlayerList list = actor.level().getServer().getPlayerList();
		PlayerDataStorage storage = ((GaragePlayerListStorageAccess) list).automobility$playerStorage();
		CompoundTag captured = snapshot(actor);
		// A fresh nonce is stored on the player before the save, so the file read back can be tied
		// to this save and not to an older one.
		UUID nonce = UUID.randomUUID();
		((GaragePlayerReceipt) actor).automobility$garageSaveNonce(nonce);
		storage.save(actor);
		Path root = ((GaragePlayerDataDirectoryAccess) storage).automobility$playerDirectory()
				.toPath().toAbsolutePath().normalize();
		Path path = root.resolve(actor.getUUID() + ".dat");
		// Symbolic links and files over 16 MiB are rejected; the same limit bounds the NBT reader.
		if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
				|| Files.size(path) > 16_777_216L) return false;
		CompoundTag saved = NbtIo.readCompressed(path, NbtAccounter.create(16_777_216L));
		// A receipt key holding a non-compound tag fails, while a missing key counts as an empty
		// receipt.
		if (saved.contains("automobility:garageInventoryReceipt")
				&& !(saved.get("automobility:garageInventoryReceipt") instanceof CompoundTag)) return false;
		CompoundTag disk = saved.getCompound("automobility:garageInventoryReceipt")
				.orElseGet(CompoundTag::new);
		// The dimension, receipt and snapshot checks are run again after the save, so a change to
		// the live player during the save also fails the checkpoint.
		if (!nonce.toString().equals(saved.getStringOr("automobility:garageSaveNonce", ""))
				|| !nonce.equals(((GaragePlayerReceipt) actor).automobility$garageSaveNonce())
				|| !saved.getStringOr("Dimension", "").equals(entry.request().dimension())
				|| !actor.level().dimension().identifier().toString().equals(entry.request().dimension())
				|| !disk.equals(expected)
				|| !marker(actor).equals(expected)
				|| !snapshot(actor).equals(captured)
				|| !(saved.get("Inventory") instanceof ListTag inventory)) return false;
		// Slots that the saved list does not mention stay empty.
		ArrayList<ItemStack> slots = new ArrayList<>(Collections.nCopies(
				36, ItemStack.EMPTY
		));
		HashSet<Integer> seen = new HashSet<>();
		RegistryOps<Tag> ops = actor.registryAccess().createSerializationContext((DynamicOps<Tag>) NbtOps.INSTANCE);
		for (Tag raw : inventory) {
			if (!(raw instanceof CompoundTag)) return false;
			Optional<ItemStackWithSlot> result = ItemStackWithSlot.CODEC.parse(ops, raw).result();
			if (result.isEmpty()) return false;
			ItemStackWithSlot row = result.get();
			// Rows are rejected for a slot outside 0 to 35, an empty stack, or a slot index
			// already seen.
			if (!row.isValidInContainer(36)
					|| row.stack().isEmpty() || !seen.add(row.slot())) return false;
			slots.set(row.slot(), row.stack().copy());
		}
		// The rebuilt 36 slots are encoded the same way as the live snapshot, so equality means
		// the file holds the captured inventory.
		return Objects.equals(GarageWorldAdmission.uuid(saved), actor.getUUID())
				&& snapshot(actor, slots).equals(captured);
	}
}
