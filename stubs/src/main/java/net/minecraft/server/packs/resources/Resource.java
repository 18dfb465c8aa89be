// Stand-in for Minecraft's Resource: one file of a pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Resource {
	private final String packId;
	private final Path path;

	public Resource(String packId, Path path) {
		this.packId = packId;
		this.path = path;
	}

	public String sourcePackId() {
		return packId;
	}

	public BufferedReader openAsReader() throws IOException {
		return Files.newBufferedReader(path, StandardCharsets.UTF_8);
	}
}
