/*
 * Checks a retained Garage payload against an expected vehicle UUID and canonical dimension
 * identifier. It throws IOException on any schema or identity break, and otherwise returns the
 * payload's ambiguous flag.
 */
package io.github.sylavo.automobility.entity;

import com.mojang.serialization.DynamicOps;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class GarageRetainedInput {
	private GarageRetainedInput() {}

	private static final Set<String> KEYS =
			Set.of("runtimeSchema", "processedEntity", "ambiguous", "sourceChunkX",
			       "sourceChunkZ", "originalDiskChunk", "source",
			       "observedTransaction", "observedGeneration");

	public static boolean ambiguous(CompoundTag payload, UUID vehicle, String dimension)
			throws IOException {
		// The payload's keys only need to be a subset of KEYS, but ambiguous is effectively
		// required, because a missing tag equals neither byte 1 nor byte 0.
		if (vehicle == null || Identifier.tryParse(dimension) == null
				|| !Identifier.tryParse(dimension).toString().equals(dimension)
				|| !KEYS.containsAll(payload.keySet())
				|| !(payload.get("runtimeSchema") instanceof IntTag)
				|| payload.getIntOr("runtimeSchema", 0) != 1
				|| !(ByteTag.valueOf(true).equals(payload.get("ambiguous"))
						|| ByteTag.valueOf(false).equals(payload.get("ambiguous")))) {
			throw new IOException("Invalid retained Garage schema");
		}
		CompoundTag raw = payload.getCompound("processedEntity")
				.orElseThrow(() -> new IOException("Missing retained entity"));
		// The UUID tag is decoded with UUIDUtil.CODEC, and a tag that does not decode becomes null
		// and fails. id may be absent, but if present it must be the string
		// automobility:automobile.
		Tag uuid = raw.get("UUID");
		if (uuid == null || !vehicle.equals(UUIDUtil.CODEC.parse(
				(DynamicOps<Tag>) NbtOps.INSTANCE, uuid).result().orElse(null))
				|| (raw.contains("id") && (!(raw.get("id") instanceof StringTag)
				|| !"automobility:automobile".equals(raw.getStringOr("id", ""))))) {
			throw new IOException("Retained entity identity changed");
		}
		// There are two origin forms. In the first, source is DIRECT_FACTORY and no chunk fields
		// are present. In the second, integer chunk coordinates are given and originalDiskChunk's
		// Position must equal them: sourceChunkX 3 and sourceChunkZ -2 require Position [3, -2].
		if (payload.contains("source")) {
			if (!"DIRECT_FACTORY".equals(payload.getStringOr("source", ""))
					|| payload.contains("sourceChunkX")
					|| payload.contains("sourceChunkZ")
					|| payload.contains("originalDiskChunk")) {
				throw new IOException("Invalid retained direct origin");
			}
		} else {
			if (!(payload.get("sourceChunkX") instanceof IntTag)
					|| !(payload.get("sourceChunkZ") instanceof IntTag)) {
				throw new IOException("Missing retained chunk origin");
			}
			CompoundTag original = payload.getCompound("originalDiskChunk")
					.orElseThrow(() -> new IOException("Missing original disk chunk"));
			int[] position = original.getIntArray("Position")
					.orElseThrow(() -> new IOException("Missing original chunk coordinates"));
			if (position.length != 2
					|| position[0] != payload.getIntOr("sourceChunkX", 0)
					|| position[1] != payload.getIntOr("sourceChunkZ", 0)) {
				throw new IOException("Retained chunk coordinates changed");
			}
		}
		// Either observed key requires both: a canonical UUID string and a LongTag generation
		// greater than zero.
		if (payload.contains("observedTransaction") || payload.contains("observedGeneration")) {
			String text = payload.getStringOr("observedTransaction", "");
			try {
				if (!(payload.get("observedTransaction") instanceof StringTag)
						|| !UUID.fromString(text).toString().equals(text)
						|| !(payload.get("observedGeneration") instanceof LongTag)
						|| payload.getLongOr("observedGeneration", 0L) <= 0) {
					throw new IOException("Invalid retained transaction identity");
				}
			} catch (IllegalArgumentException e) {
				throw new IOException("Invalid retained transaction UUID", e);
			}
		}
		// The default of true is never used, because the schema check above already requires a
		// byte 0 or 1 here.
		return payload.getBooleanOr("ambiguous", true);
	}
}
