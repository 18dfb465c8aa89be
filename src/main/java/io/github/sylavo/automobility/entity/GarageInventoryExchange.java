/*
 * Stores a 36-slot inventory snapshot and a payment receipt in both carrier images of a transfer.
 * attach writes the snapshots and receipts, validate checks that the receipt in the after image is
 * exactly the one recomputed from the request and the after inventory, and state compares a
 * player's current receipt and inventory with both images. Malformed snapshots or receipts raise
 * IOException, except in validMarker, which answers false.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;

/**
 * Bounded inventory snapshots and payment receipts stored in the before and
 * after images of a Garage transfer, so the payment state can be checked
 * against the player's current inventory and receipt.
 */
public final class GarageInventoryExchange {
    public static final String PLAYER_KEY = "automobility:garageInventoryReceipt";
    private static final String INVENTORY = "inventoryExchange";
    private static final String RECEIPT = "playerExchangeReceipt";
    private GarageInventoryExchange() {}

    /** Payment state of a player relative to a transfer's images. */
    public enum State { UNPAID, PAID, UNKNOWN }

    public static boolean present(CompoundTag carrier) {
        return carrier.contains(INVENTORY) || carrier.contains(RECEIPT);
    }

    private static void snapshot(CompoundTag inventory) throws IOException {
        // A valid snapshot is a compound whose only key is a list of exactly 36 compound slots, no
        // larger than 1 << 20 bytes (1,048,576).
        if (!inventory.keySet().equals(Set.of("slots")) || !(inventory.get("slots") instanceof ListTag slots) || slots.size() != 36 || inventory.sizeInBytes() > 1 << 20) {
            throw new IOException("Invalid bounded Garage inventory image");
        }
        for (var slot : slots) if (!(slot instanceof CompoundTag)) throw new IOException("Invalid Garage inventory slot");
    }

    private static CompoundTag part(CompoundTag image, String key) throws IOException {
        return image.getCompound(key).orElseThrow(() -> new IOException("Missing Garage inventory settlement field: " + key));
    }

    /**
     * The receipt binds the transaction, generation, vehicle and actor to a copy of the paid
     * inventory. Equal requests and inventories therefore give equal receipts, which validate
     * relies on.
     */
    public static CompoundTag marker(GarageTransferParticipant.Request request, CompoundTag inventory) throws IOException {
        snapshot(inventory);
        var out = new CompoundTag(); out.putInt("schema", 1); out.putString("transaction", request.transaction().toString());
        out.putLong("generation", request.generation()); out.putString("vehicle", request.vehicle().toString());
        out.putString("actor", request.actor().toString()); out.put("paidInventory", inventory.copy());
        return out;
    }

    public static boolean validMarker(CompoundTag value) {
        // An empty receipt means no earlier payment and counts as valid.
        if (value.isEmpty()) return true;
        try {
            if (!value.keySet().equals(Set.of("schema", "transaction", "generation", "vehicle", "actor", "paidInventory"))
                    || !(value.get("schema") instanceof IntTag) || value.getIntOr("schema", 0) != 1
                    || !(value.get("generation") instanceof LongTag) || value.getLongOr("generation", 0) < 1) return false;
            for (var key : Set.of("transaction", "vehicle", "actor")) {
                if (!(value.get(key) instanceof StringTag)) return false;
                var text = value.getStringOr(key, "");
                // Each id must be a UUID in its canonical printed form.
                if (!UUID.fromString(text).toString().equals(text)) return false;
            }
            snapshot(part(value, "paidInventory")); return true;
        } catch (IOException | RuntimeException e) { return false; }
    }

    /**
     * The before image gets the before inventory and the player's previous receipt, and the after
     * image gets the after inventory and a fresh receipt. This gives state both endpoints to
     * compare against.
     */
    public static void attach(GarageTransferParticipant.Request request, CompoundTag carrierBefore, CompoundTag carrierAfter,
                              CompoundTag beforeInventory, CompoundTag afterInventory, CompoundTag previousReceipt) throws IOException {
        snapshot(beforeInventory); snapshot(afterInventory);
        // A non-empty previous receipt must belong to the same actor as the request.
        if (!validMarker(previousReceipt) || (!previousReceipt.isEmpty() && !request.actor().toString().equals(previousReceipt.getStringOr("actor", "")))) {
            throw new IOException("Unknown or foreign previous Garage payment receipt");
        }
        carrierBefore.put(INVENTORY, beforeInventory.copy());
        carrierBefore.put(RECEIPT, previousReceipt.copy());
        carrierAfter.put(INVENTORY, afterInventory.copy());
        carrierAfter.put(RECEIPT, marker(request, afterInventory));
    }

    public static void validate(GarageTransferParticipant.Request request, CompoundTag before, CompoundTag after) throws IOException {
        snapshot(part(before, INVENTORY)); snapshot(part(after, INVENTORY));
        // Rebuilding the receipt from the request means any change to the actor, transaction,
        // generation, vehicle or after inventory breaks equality.
        if (!validMarker(part(before, RECEIPT)) || (!part(before, RECEIPT).isEmpty()
                && !request.actor().toString().equals(part(before, RECEIPT).getStringOr("actor", "")))
                || !part(after, RECEIPT).equals(marker(request, part(after, INVENTORY)))) {
            throw new IOException("Garage payment receipt does not bind the exact actor/transaction/after image");
        }
    }

    /**
     * PAID if the player holds the after receipt. UNPAID only if both the receipt and the
     * inventory still equal the before image. UNKNOWN covers mixed states, such as the previous
     * receipt with a changed inventory.
     */
    public static State state(GarageTransferParticipant.Request request, CompoundTag before, CompoundTag after,
                              CompoundTag inventory, CompoundTag receipt) throws IOException {
        validate(request, before, after); snapshot(inventory);
        if (receipt.equals(part(after, RECEIPT))) return State.PAID;
        if (receipt.equals(part(before, RECEIPT)) && inventory.equals(part(before, INVENTORY))) return State.UNPAID;
        return State.UNKNOWN;
    }
    /**
     * Both accessors return copies, so callers cannot modify the stored image.
     */
    public static CompoundTag afterInventory(CompoundTag after) throws IOException { return part(after, INVENTORY).copy(); }
    public static CompoundTag afterReceipt(CompoundTag after) throws IOException { return part(after, RECEIPT).copy(); }
}
