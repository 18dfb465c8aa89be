// Stand-in for Fabric Loader's ModOrigin: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {
	/**
	 * Fabric Loader's Kind also has an UNKNOWN kind, which this stub lacks.
	 */
	public enum Kind {
		PATH,
		NESTED
	}

	private final Kind kind;
	private final List<Path> paths;
	private final String parentModId;
	private final String parentSubLocation;

	public ModOrigin(Kind kind, List<Path> paths, String parentModId, String parentSubLocation) {
		this.kind = kind;
		this.paths = List.copyOf(paths);
		this.parentModId = parentModId;
		this.parentSubLocation = parentSubLocation;
	}

	public Kind getKind() {
		return kind;
	}

	public List<Path> getPaths() {
		if (kind != Kind.PATH) throw new UnsupportedOperationException("kind " + kind + " has no paths");
		return paths;
	}

	public String getParentModId() {
		if (kind != Kind.NESTED) throw new UnsupportedOperationException("kind " + kind + " has no parent");
		return parentModId;
	}

	public String getParentSubLocation() {
		if (kind != Kind.NESTED) throw new UnsupportedOperationException("kind " + kind + " has no parent");
		return parentSubLocation;
	}
}
