/*
 * Decides whether a directory tree exactly matches a pinned file count, total byte size and
 * SHA-256 fingerprint. matches first walks the tree, rejecting links, special files and any tree
 * past the node, depth, file-count or size limits, then hashes the files in sorted relative-path
 * order. Every failure, including a thrown exception, yields false.
 */
package io.github.sylavo.automobility.client.lighting;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.stream.Stream;

/** Bounded, UTF-8-path-aware SHA-256 of a regular, symlink-free file tree. */
final class PinnedShaderTree {
	private static final int MAX_NODES = 4096, MAX_FILES = 2048;
	private static final long MAX_BYTES = 64L * 1024 * 1024, MAX_FILE_BYTES = 8L * 1024 * 1024;

	private PinnedShaderTree() {
	}

	static boolean matches(Path root, int expectedFiles, long expectedBytes, String expectedSha256) {
		// Only lowercase hex is accepted because HexFormat.of() formats the computed digest in
		// lowercase.
		if (root == null || expectedFiles < 1 || expectedFiles > MAX_FILES || expectedBytes < 0
				|| expectedBytes > MAX_BYTES || expectedSha256 == null
				|| !expectedSha256.matches("[0-9a-f]{64}")) return false;
		try {
			Path normalizedRoot = root.toAbsolutePath().normalize();
			// Each ancestor of the root, up to the filesystem root, is read without following
			// links, so a symlinked parent directory rejects the tree.
			for (Path current = normalizedRoot; current != null; current = current.getParent()) {
				if (!ordinary(Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS))) return false;
			}
			if (!Files.isDirectory(normalizedRoot, LinkOption.NOFOLLOW_LINKS)) return false;
			ArrayList<Path> files = new ArrayList<>();
			int nodes = 0;
			long total = 0;
			try (Stream<Path> walk = Files.walk(normalizedRoot, 16)) {
				Iterator<Path> iterator = walk.iterator();
				while (iterator.hasNext()) {
					Path path = iterator.next();
					if (++nodes > MAX_NODES
							|| !ordinary(Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS))) return false;
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
						// Files.walk is capped at depth 16, so a directory that deep would be
						// listed but not entered; rejecting it keeps its contents from being
						// silently skipped.
						if (normalizedRoot.relativize(path).getNameCount() >= 16) return false;
					} else if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
						return false;
					} else {
						long size = Files.size(path);
						if (size > MAX_FILE_BYTES || (total += size) > MAX_BYTES
								|| files.size() >= MAX_FILES) {
							// Reject before collecting or reading an unbounded/per-file-oversized tree.
							return false;
						}
						files.add(path);
					}
				}
			}
			// Count and size are compared before any file is opened, so a mismatched tree is never
			// read.
			if (files.size() != expectedFiles || total != expectedBytes) return false;
			// Sorting by relative path with forward slashes makes the digest independent of walk
			// order and of the platform separator.
			files.sort(Comparator.comparing(path -> relative(normalizedRoot, path)));
			MessageDigest tree = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[32768];
			long seen = 0;
			for (Path file : files) {
				String relative = relative(normalizedRoot, file);
				if (relative.length() > 1024
						|| !ordinary(Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS))) return false;
				tree.update(relative.getBytes(StandardCharsets.UTF_8));
				// The zero byte separates the path from the 32-byte content digest that follows
				// it.
				tree.update((byte) 0);
				MessageDigest content = MessageDigest.getInstance("SHA-256");
				long fileSeen = 0;
				try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
					int read;
					while ((read = input.read(buffer)) != -1) {
						seen += read;
						fileSeen += read;
						// Read bytes are checked again because the sizes recorded during the walk
						// may differ from what is actually read.
						if (fileSeen > MAX_FILE_BYTES || seen > expectedBytes) return false;
						content.update(buffer, 0, read);
					}
				}
				tree.update(content.digest());
			}
			return seen == expectedBytes && expectedSha256.equals(HexFormat.of().formatHex(tree.digest()));
		} catch (Exception rejected) {
			return false;
		}
	}

	private static String relative(Path root, Path file) {
		return root.relativize(file).toString().replace('\\', '/');
	}

	static boolean ordinary(BasicFileAttributes attributes) {
		return !attributes.isSymbolicLink() && !attributes.isOther() && (attributes.isDirectory() || attributes.isRegularFile());
	}
}
