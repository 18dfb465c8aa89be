/*
 * Lets a caller show that chunk objects around a set of headlight beams are unchanged since
 * capture. A Tracker, bound to the thread that created it and reached through a Source, keeps one
 * Token per watched chunk key, holding a weak reference to the chunk and a version that changed
 * increments. capture computes a bounded chunk Envelope from the beams, watches every chunk in it
 * and stores the token versions in a Snapshot. Snapshot.valid later requires the same tracker, the
 * same models, terrain and quality objects, beams still inside the envelope, and unchanged tokens,
 * chunks and versions.
 */
package io.github.sylavo.automobility.client.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Certificate that the chunks around a set of headlight beams have not changed. */
public final class HeadlightTerrainCertificate {
	public static final boolean ENABLED =
			Boolean.getBoolean("automobility.experimental.regionalTerrainCertificate");
	static final int MAX_CHUNKS = 64;
	static final int MAX_WATCHED = 1024;
	private HeadlightTerrainCertificate() {}
	/**
	 * Uses the same packing as HeadlightStaticSurfaceScope.visit, with x in the high half and z in
	 * the low half; Envelope.containsChunk unpacks it.
	 */
	static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

	/** Internal mixin accessor. */
	public interface Source {
		Tracker automobility$headlightTerrain();
		Object automobility$headlightChunk(int chunkX, int chunkZ);
	}

	private static final class Token {
		final WeakReference<Object> chunk;
		long version;
		Token(Object chunk) { this.chunk = new WeakReference<>(chunk); }
	}

	public static final class Tracker {
		private final Thread owner = Thread.currentThread();
		private final Long2ObjectOpenHashMap<Token> watched = new Long2ObjectOpenHashMap<>();
		private volatile boolean poisoned;
		private long mutations;
		/**
		 * Any call from another thread permanently poisons the tracker, after which watch, changed
		 * and every snapshot check fail.
		 */
		private boolean usable() {
			if (Thread.currentThread() != owner) poisoned = true;
			return !poisoned;
		}
		/**
		 * mutations counts new tokens and version increments, and Snapshot.valid compares it
		 * before and after its loop. Reaching Long.MAX_VALUE poisons the tracker.
		 */
		private boolean advance() {
			if (mutations == Long.MAX_VALUE) { poisoned = true; return false; }
			++mutations;
			return true;
		}
		/**
		 * Reuses the token when the same chunk object is still at the key. Otherwise a fresh
		 * version-0 token replaces it, so snapshots holding the old token fail. When MAX_WATCHED
		 * keys exist, a new key clears the whole map.
		 */
		private Token watch(int x, int z, Object chunk) {
			if (chunk == null || !usable()) return null;
			long key = HeadlightTerrainCertificate.key(x, z);
			Token old = watched.get(key);
			if (old != null && old.chunk.get() == chunk) return old;
			if (!advance()) return null;
			if (old == null && watched.size() >= MAX_WATCHED) watched.clear();
			Token token = new Token(chunk);
			watched.put(key, token);
			return token;
		}
		/**
		 * Only watched keys are versioned. A token already at Long.MAX_VALUE is removed instead,
		 * which also fails its snapshots.
		 */
		public void changed(int x, int z) {
			if (!usable()) return;
			long key = HeadlightTerrainCertificate.key(x, z);
			Token token = watched.get(key);
			if (token == null) return;
			if (!advance()) return;
			if (token.version == Long.MAX_VALUE) watched.remove(key); else ++token.version;
		}
		int watchedCount() { return watched.size(); }
	}

	record Envelope(int minX, int minZ, int maxX, int maxZ) {
		boolean contains(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
		boolean containsChunk(long packed) { return contains((int) (packed >> 32), (int) packed); }
		/**
		 * Widens each beam's reach by 4 blocks and takes the chunk bounding box over all beams. It
		 * returns null for no beams, for a beam rejected by radius, or for a box of more than
		 * MAX_CHUNKS chunks, such as 9 by 8.
		 */
		static Envelope capture(List<HeadlightBeam> beams) {
			if (beams.isEmpty()) return null;
			int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
			for (HeadlightBeam b : beams) {
				double radius = radius(b);
				if (!Double.isFinite(radius)) return null;
				radius += 4.0;
				minX = Math.min(minX, chunk(b.origin().x - radius));
				maxX = Math.max(maxX, chunk(b.origin().x + radius));
				minZ = Math.min(minZ, chunk(b.origin().z - radius));
				maxZ = Math.max(maxZ, chunk(b.origin().z + radius));
			}
			long count = ((long) maxX - minX + 1L) * ((long) maxZ - minZ + 1L);
			return count > 0 && count <= MAX_CHUNKS ? new Envelope(minX, minZ, maxX, maxZ) : null;
		}
		/**
		 * Uses a 2-block margin instead of the 4 used at capture, so beams may move about 2 blocks
		 * before the envelope stops containing them.
		 */
		boolean contains(List<HeadlightBeam> actual) {
			if (actual.isEmpty()) return false;
			for (HeadlightBeam b : actual) {
				double radius = radius(b);
				if (!Double.isFinite(radius)) return false;
				radius += 2.0;
				if (!contains(chunk(b.origin().x - radius), chunk(b.origin().z - radius))
						|| !contains(chunk(b.origin().x + radius), chunk(b.origin().z + radius))) return false;
			}
			return true;
		}
		/**
		 * The coordinate is floored before the shift, so -0.5 becomes -1 and lands in chunk -1.
		 */
		private static int chunk(double coordinate) { return (int) Math.floor(coordinate) >> 4; }
		/**
		 * Returns NaN for a range above 38, a tangent above 0.56, an origin beyond 29,999,998, or
		 * axes that are not orthonormal within 1e-6. Otherwise it gives a conservative reach;
		 * range 30 with tangents 0.5 and 0.3 gives 30*1.8+5 = 59.
		 */
		private static double radius(HeadlightBeam b) {
			Vec3 f = b.forward(), r = b.right(), u = b.up();
			if (b.range() > 38.0
					|| b.horizontalTangent() > 0.56
					|| b.verticalTangent() > 0.56
					|| Math.abs(b.origin().x) > 29_999_998.0 || Math.abs(b.origin().z) > 29_999_998.0
					|| Math.abs(f.lengthSqr() - 1.0) > 1.0e-6
					|| Math.abs(r.lengthSqr() - 1.0) > 1.0e-6
					|| Math.abs(u.lengthSqr() - 1.0) > 1.0e-6
					|| Math.abs(f.dot(r)) > 1.0e-6 || Math.abs(f.dot(u)) > 1.0e-6
					|| Math.abs(r.dot(u)) > 1.0e-6) return Double.NaN;
			return b.range() * (1.0 + b.horizontalTangent() + b.verticalTangent()) + 5.0;
		}
	}

	static final class Snapshot {
		private final Tracker tracker; private final Envelope envelope; private final Token[] tokens;
		private final long[] versions; private final Object models, terrain, quality;
		private Snapshot(Tracker tracker, Envelope envelope, Token[] tokens, long[] versions,
				Object models, Object terrain, Object quality) {
			this.tracker = tracker; this.envelope = envelope; this.tokens = tokens;
			this.versions = versions; this.models = models; this.terrain = terrain; this.quality = quality;
		}
		boolean containsChunk(long packed) { return envelope.containsChunk(packed); }
		/**
		 * Compares by identity and walks chunks in the same x-major order as capture, so index
		 * matches the stored tokens and versions.
		 */
		boolean valid(Source source, List<HeadlightBeam> actual, Object models, Object terrain, Object quality) {
			if (source == null || source.automobility$headlightTerrain() != tracker || !tracker.usable()
					|| this.models != models || this.terrain != terrain
					|| this.quality != quality || !envelope.contains(actual)) return false;
			int index = 0;
			long before = tracker.mutations;
			for (int x = envelope.minX; x <= envelope.maxX; ++x) {
				for (int z = envelope.minZ; z <= envelope.maxZ; ++z) {
					Token token = tokens[index];
					Object chunk = source.automobility$headlightChunk(x, z);
					if (chunk == null || tracker.watched.get(key(x, z)) != token
							|| token.version != versions[index++] || token.chunk.get() != chunk) return false;
				}
			}
			// The final check fails if anything poisoned or changed the tracker while the loop
			// ran.
			return tracker.usable() && tracker.mutations == before;
		}
	}

	static Snapshot capture(Source source, List<HeadlightBeam> actual,
			Object models, Object terrain, Object quality) {
		// All three context objects must be non-null for a snapshot to be taken.
		if (source == null || models == null || terrain == null || quality == null) return null; Tracker tracker = source.automobility$headlightTerrain();
		Envelope envelope = Envelope.capture(actual);
		if (tracker == null || envelope == null || !tracker.usable()) return null;
		// Envelope.capture already limits this to at most 64 chunks.
		int count = (envelope.maxX - envelope.minX + 1) * (envelope.maxZ - envelope.minZ + 1);
		int index = 0; Token[] tokens = new Token[count]; long[] versions = new long[count];
		for (int x = envelope.minX; x <= envelope.maxX; ++x) {
			for (int z = envelope.minZ; z <= envelope.maxZ; ++z) {
				Token token = tracker.watch(x, z, source.automobility$headlightChunk(x, z));
				if (token == null) return null;
				tokens[index] = token; versions[index++] = token.version;
			}
		}
		Snapshot result = new Snapshot(tracker, envelope, tokens, versions, models, terrain, quality);
		// The new snapshot is checked at once against the same inputs and is returned only if it
		// passes.
		return result.valid(source, actual, models, terrain, quality) ? result : null;
	}
}
