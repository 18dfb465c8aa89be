/*
 * Keeps a global revision counter and records, for each chunk key, the revision at which that
 * chunk last changed. Unloads and storage resets move a fallback revision that stands in for every
 * chunk without an entry. The nested Sample remembers the chunk-aligned rectangle a caller last
 * scanned. Its shouldRefresh reports whether the source, the generation, the rectangle or the
 * newest revision inside the rectangle has changed since the previous call.
 */
package io.github.sylavo.automobility.entity;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

/** Per-chunk terrain revision counters. */
public final class AutomobileTerrainRevisions {
	public interface Source {
		AutomobileTerrainRevisions automobility$terrainRevisions();
	}

	private final Long2LongOpenHashMap chunks = new Long2LongOpenHashMap();
	private long revision;
	/**
	 * Bumped when stored revisions stop being comparable, so samples holding older numbers see a
	 * mismatch.
	 */
	private long generation;
	/**
	 * Revision reported for any chunk with no map entry; 0 until the first unload or reset.
	 */
	private long missingChunkRevision;

	public long generation() {
		return generation;
	}

	public long revision() {
		return revision;
	}

	public void changed(int chunkX, int chunkZ) {
		chunks.put(key(chunkX, chunkZ), nextRevision());
	}

	/**
	 * The fallback becomes the newest revision, so any footprint containing a missing chunk reads
	 * as changed.
	 */
	public void unloaded(int chunkX, int chunkZ) {
		chunks.remove(key(chunkX, chunkZ));
		missingChunkRevision = nextRevision();
	}

	public void storageChanged() {
		chunks.clear();
		missingChunkRevision = nextRevision();
		// nextRevision may already have bumped the generation on wraparound; this bump still
		// guarantees a change.
		++generation;
	}

	private long nextRevision() {
		// At Long.MAX_VALUE all entries are wiped and the counter restarts, so the value returned
		// is 1 under a new generation instead of overflowing.
		if (revision == Long.MAX_VALUE) {
			chunks.clear();
			missingChunkRevision = 0L;
			revision = 0L;
			++generation;
		}
		return ++revision;
	}

	int trackedChunkCount() {
		return chunks.size();
	}

	/**
	 * Returns the maximum over the inclusive chunk rectangle, counting each untracked chunk as the
	 * fallback revision.
	 */
	private long revisionIn(int minX, int minZ, int maxX, int maxZ) {
		long newest = 0L;
		for (int x = minX; x <= maxX; ++x) {
			for (int z = minZ; z <= maxZ; ++z) {
				newest = Math.max(newest, chunks.getOrDefault(key(x, z), missingChunkRevision));
			}
		}
		return newest;
	}

	private static long key(int x, int z) {
		// x is masked to avoid sign extension into z's half. For example, (-1, 2) packs to
		// 0x00000002FFFFFFFF.
		return (x & 0xffff_ffffL) | ((long) z << 32);
	}

	/**
	 * Caller-owned footprint revisions; chunks missing from the map fall back to the last unload revision.
	 */
	public static final class Sample {
		/**
		 * Larger footprints are not scanned chunk by chunk; the global revision is used instead.
		 */
		private static final int MAX_FOOTPRINT_CHUNKS = 64;

		private AutomobileTerrainRevisions source;
		private long worldRevision = -1L;
		private long generation = -1L;
		private long footprintRevision = -1L;
		private int minX;
		private int minZ;
		private int maxX;
		private int maxZ;
		private boolean broadFootprint;
		private boolean invalid = true;

		public void invalidate() {
			invalid = true;
		}

		boolean shouldRefresh(
				AutomobileTerrainRevisions current,
				double x,
				double z,
				double scanRadius
		) {
			// Pads the radius by one block and converts floored block coordinates to chunks with
			// >>4. For example, x=14 with scanRadius 4 spans blocks 9 to 19, which is chunks 0 to
			// 1.
			double radius = scanRadius + 1.0D;
			int newMinX = (int) Math.floor(x - radius) >> 4;
			int newMinZ = (int) Math.floor(z - radius) >> 4;
			int newMaxX = (int) Math.floor(x + radius) >> 4;
			int newMaxZ = (int) Math.floor(z + radius) >> 4;
			long footprintChunks = ((long) newMaxX - newMinX + 1L) * ((long) newMaxZ - newMinZ + 1L);
			// Non-finite input or a radius below 1 also counts as broad. scanRadius 64 gives
			// radius 65, about 9 by 9 chunks, so 81 is over 64 and the footprint is broad.
			boolean newBroadFootprint = !Double.isFinite(radius)
					|| radius < 1.0D
					|| !Double.isFinite(x)
					|| !Double.isFinite(z)
					|| footprintChunks > MAX_FOOTPRINT_CHUNKS;
			long currentWorldRevision = current == null ? 0L : current.revision;
			long currentGeneration = current == null ? 0L : current.generation;
			boolean newSource = current != source;
			boolean newGeneration = currentGeneration != generation;
			boolean newFootprint = newMinX != minX
					|| newMinZ != minZ
					|| newMaxX != maxX
					|| newMaxZ != maxZ
					|| newBroadFootprint != broadFootprint;
			// Fast path: when nothing has changed, including the global revision, the chunk scan
			// is skipped.
			if (!invalid && !newSource && !newGeneration && !newFootprint && currentWorldRevision == worldRevision) {
				return false;
			}
			long currentFootprintRevision = current == null
					? 0L
					: newBroadFootprint
					? currentWorldRevision
					: current.revisionIn(newMinX, newMinZ, newMaxX, newMaxZ);
			// A changed global revision alone does not force a refresh; only a changed revision
			// inside the footprint does.
			boolean refresh = invalid
					|| newSource
					|| newGeneration
					|| newFootprint
					|| currentFootprintRevision != footprintRevision;
			// State is stored even when no refresh is needed, so the next call's fast path
			// compares against the latest world revision.
			source = current;
			generation = currentGeneration;
			worldRevision = currentWorldRevision;
			footprintRevision = currentFootprintRevision;
			minX = newMinX;
			minZ = newMinZ;
			maxX = newMaxX;
			maxZ = newMaxZ;
			broadFootprint = newBroadFootprint;
			invalid = false;
			return refresh;
		}
	}
}
