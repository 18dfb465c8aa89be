/*
 * Computes a SHA-256 hex digest of a CompoundTag through its own encoding, in which compound keys
 * are sorted. Tags with equal content therefore hash alike whatever order their keys were added
 * in. Tag size is limited to 4194304 bytes both before and after encoding, and nesting is limited
 * to depth 128. Going over either limit throws IOException.
 */
package io.github.sylavo.automobility.entity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class GarageCanonicalNbt {
	private GarageCanonicalNbt() {
	}

	public static String digest(CompoundTag value) throws IOException {
		// Rejects an oversized tag before any encoding; the encoded length is checked again
		// afterwards.
		if (value.sizeInBytes() > 4194304) {
			throw new IOException("Engine context exceeds journal bound");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			write(value, out, 0);
		}
		if (bytes.size() > 4194304) {
			throw new IOException("Encoded engine context exceeds journal bound");
		}
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	// Compound keys are written in sorted order so equal tags always hash the same.
	private static void write(Tag value, DataOutput out, int depth) throws IOException {
		// The root is depth 0, so a tag 129 levels below it throws.
		if (depth > 128) {
			throw new IOException("Engine context nesting exceeds supported bound");
		}
		// Each tag starts with its type id byte, so tags of different types never encode the same.
		out.writeByte(value.getId());
		if (value instanceof CompoundTag compound) {
			TreeSet<String> keys = new TreeSet<>(compound.keySet());
			out.writeInt(keys.size());
			for (String key : keys) {
				out.writeUTF(key);
				// requireNonNull fails fast if a listed key has no value.
				write(Objects.requireNonNull(compound.get(key)), out, depth + 1);
			}
		} else if (value instanceof ListTag list) {
			// List elements keep their stored order, because list order is part of the content.
			out.writeInt(list.size());
			for (Tag child : list) {
				write(child, out, depth + 1);
			}
		} else {
			// Scalar and array tags use their own write encoding.
			value.write(out);
		}
	}
}
