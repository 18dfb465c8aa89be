/*
 * Keeps copies of raw compound tags as files named by vehicle UUID and SHA-256. Each file wraps an
 * encoded payload in an envelope with a checksum and a reason, and read checks both layers
 * strictly. retain builds the payload and hashes its bytes. If a file with that name already
 * exists, retain returns it. Otherwise it checks the directory's capacity, writes and flushes a
 * pending file, moves it into place, and reads it back. Because the name depends only on the
 * payload, repeated retains of the same input end at the same file.
 */
package io.github.sylavo.automobility.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

public final class GarageRawQuarantine {
	/**
	 * Limits: 64 MiB for the whole directory, 256 files, and 4 MiB for one record.
	 */
	private static final long MAX_BYTES = 64L * 1024 * 1024;
	private static final int MAX_ENTRIES = 256;
	private static final int MAX_RECORD_BYTES = 4 * 1024 * 1024;
	/**
	 * read requires exactly these key sets, so a missing or extra key rejects the record.
	 */
	private static final Set<String> ENVELOPE_KEYS =
			Set.of("schema", "payload", "sha256", "reason");
	private static final Set<String> PAYLOAD_KEYS =
			Set.of("vehicle", "dimension", "raw");

	private final Path directory;

	public GarageRawQuarantine(Path directory) {
		this.directory = directory.toAbsolutePath().normalize();
	}

	/**
	 * The size is checked before encoding from the tag's estimate and again after encoding from
	 * the actual output.
	 */
	private static byte[] bytes(CompoundTag tag) throws IOException {
		if (tag.sizeInBytes() > MAX_RECORD_BYTES) {
			throw new IOException("Quarantine record too large");
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (DataOutputStream data = new DataOutputStream(output)) {
			NbtIo.write(tag, data);
		}
		if (output.size() > MAX_RECORD_BYTES) {
			throw new IOException("Quarantine record too large");
		}
		return output.toByteArray();
	}

	/**
	 * Returns 64 lowercase hex characters.
	 */
	private static String hash(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	public Path retain(UUID vehicle, String dimension, CompoundTag original, String reason)
			throws IOException {
		Objects.requireNonNull(vehicle);
		Objects.requireNonNull(dimension);
		Objects.requireNonNull(original);
		// The reason must be non-blank and at most 256 characters.
		if (reason == null || reason.isBlank() || reason.length() > 256) {
			throw new IllegalArgumentException("Bounded quarantine reason required");
		}
		CompoundTag payload = new CompoundTag();
		payload.putString("vehicle", vehicle.toString());
		payload.putString("dimension", dimension);
		payload.put("raw", original.copy());
		// The hash covers only the payload bytes, not the reason, so retaining the same tag with a
		// different reason returns the existing file.
		byte[] content = bytes(payload);
		String digest = hash(content);
		Files.createDirectories(directory);
		Path target = directory.resolve(vehicle + "-" + digest + ".nbt");
		// An existing file must decode to an equal payload; read also checks that its name matches
		// its content.
		if (Files.exists(target)) {
			if (!read(target).equals(payload)) {
				throw new IOException("Existing quarantine record changed");
			}
			return target;
		}
		CompoundTag envelope = new CompoundTag();
		envelope.putInt("schema", 1);
		envelope.putByteArray("payload", content);
		envelope.putString("sha256", digest);
		envelope.putString("reason", reason);
		byte[] encoded = bytes(envelope);
		long total = encoded.length;
		// The count starts at 1 to include the new record, and total starts with its size;
		// addExact throws on overflow instead of wrapping.
		int count = 1;
		try (Stream<Path> stream = Files.list(directory)) {
			// Any entry that is not a regular file, such as a subdirectory or symbolic link,
			// aborts the write.
			for (Path file : stream.limit(1025L).toList()) {
				if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
					throw new IOException("Nonregular quarantine record");
				}
				total = Math.addExact(total, Files.size(file));
				count++;
			}
		}
		// For example, with 256 existing files the count reaches 257 and the write is refused, so
		// the caller keeps its input.
		if (count > MAX_ENTRIES || total > MAX_BYTES) {
			throw new IOException("Quarantine capacity exceeded; incoming carrier must not be discarded");
		}
		// Write to a unique pending file, flush it to disk, then move it into place atomically.
		Path pending = directory.resolve(target.getFileName() + ".pending-" + UUID.randomUUID());
		// CREATE_NEW makes a name clash fail instead of overwriting another file.
		try (OutputStream out = Files.newOutputStream(
				pending, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE
		)) {
			out.write(encoded);
		}
		// force(true) flushes the file's content and metadata before the move.
		try (FileChannel channel = FileChannel.open(pending, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
		try {
			Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException error) {
			if (!Files.exists(target) || !read(target).equals(payload)) throw error;
		}
		// The final readback confirms the file at the target decodes to the payload that was
		// hashed.
		if (!read(target).equals(payload)) {
			throw new IOException("Quarantine readback mismatch");
		}
		return target;
	}

	public static CompoundTag read(Path file) throws IOException {
		if (Files.size(file) > MAX_RECORD_BYTES) {
			throw new IOException("Quarantine record too large");
		}
		try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
			CompoundTag envelope = NbtIo.read(input, NbtAccounter.create(MAX_RECORD_BYTES));
			// Trailing bytes after the envelope, a wrong key set, or a wrong tag type or schema
			// value all reject the record.
			if (input.read() != -1 || !envelope.keySet().equals(ENVELOPE_KEYS)
					|| !(envelope.get("schema") instanceof IntTag)
					|| envelope.getIntOr("schema", 0) != 1
					|| !(envelope.get("sha256") instanceof StringTag)
					|| !(envelope.get("reason") instanceof StringTag)) {
				throw new IOException("Unknown quarantine envelope");
			}
			// A payload that is not a byte array throws here, and the catch below turns that into
			// an IOException.
			byte[] content = envelope.getByteArray("payload").orElseThrow();
			if (!hash(content).equals(envelope.getStringOr("sha256", ""))) {
				throw new IOException("Quarantine checksum mismatch");
			}
			try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(content))) {
				CompoundTag result = NbtIo.read(data, NbtAccounter.create(MAX_RECORD_BYTES));
				if (data.read() != -1 || !result.keySet().equals(PAYLOAD_KEYS)
						|| !(result.get("vehicle") instanceof StringTag)
						|| !(result.get("dimension") instanceof StringTag)
						|| !(result.get("raw") instanceof CompoundTag)) {
					throw new IOException("Malformed quarantine payload");
				}
				String identity = result.getStringOr("vehicle", "");
				UUID vehicle;
				// Non-UUID text throws IllegalArgumentException, which is also reported as a
				// malformed record.
				vehicle = UUID.fromString(identity);
				String dimension = result.getStringOr("dimension", "");
				Identifier parsed = Identifier.tryParse(dimension);
				// Round-trip equality rejects non-canonical UUID or identifier text, and a file
				// whose name does not match its vehicle and hash is refused.
				if (!vehicle.toString().equals(identity) || parsed == null
						|| !parsed.toString().equals(dimension)
						|| !file.getFileName().toString().equals(identity + "-" + hash(content) + ".nbt")) {
					throw new IOException("Quarantine filename/identity mismatch");
				}
				return result;
			}
		} catch (RuntimeException e) {
			throw new IOException("Malformed quarantine record", e);
		}
	}
}
