/*
 * Runs a breadth-first flood fill over block cells, limited to cells whose volume could lie inside
 * at least one headlight beam cone. expand precomputes per-beam margins, enqueues the seeds that
 * touch a beam, and then takes cells in FIFO order. A cell that fails exposedBlock is dropped
 * without spreading; an accepted cell joins the result and enqueues its six face neighbours.
 * maxBlocks limits accepted cells and maxCandidates limits cells ever enqueued.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Pure-Java reachability search over blocks intersected by headlight beams. */
public final class HeadlightSurfaceDiscovery {
	public static final int MAX_BLOCKS = 1536;
	public static final int MAX_CANDIDATES = 8192;
	private static final int[][] NEIGHBORS = {
			{ -1, 0, 0 }, { 1, 0, 0 }, { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 }
	};

	private HeadlightSurfaceDiscovery() {
	}

	public record Cell(int x, int y, int z) {
	}

	/**
	 * Expand from the given seeds only. Expansion only follows blocks intersected
	 * by the beam cone volumes.
	 */
	public static List<Cell> expand(List<Cell> seeds, List<HeadlightBeam> beams, Predicate<Cell> exposedBlock) {
		return expand(seeds, beams, exposedBlock, MAX_BLOCKS, MAX_CANDIDATES);
	}

	/**
	 * Both budgets must lie between 0 and their constants. maxBlocks 0 yields an empty result, and
	 * maxCandidates 0 queues no seeds. The result is an immutable copy.
	 */
	public static List<Cell> expand(List<Cell> seeds, List<HeadlightBeam> beams,
			Predicate<Cell> exposedBlock, int maxBlocks, int maxCandidates) {
		if (maxBlocks < 0 || maxBlocks > MAX_BLOCKS || maxCandidates < 0
				|| maxCandidates > MAX_CANDIDATES) {
			throw new IllegalArgumentException("Invalid surface discovery reservation");
		}
		var precomputed = new ArrayList<BeamBounds>(beams.size());
		for (var beam : beams) {
			precomputed.add(new BeamBounds(beam, radius(beam.forward()), radius(beam.right()), radius(beam.up())));
		}
		var visited = new HashSet<Cell>();
		var queue = new ArrayDeque<Cell>();
		var result = new ArrayList<Cell>();
		for (var seed : seeds) {
			if (visited.size() >= maxCandidates) break;
			// visited records enqueued cells only, so a cell that misses every beam stays unmarked
			// and may be tested again from another neighbour.
			if (!visited.contains(seed) && intersectsAny(seed, precomputed) && visited.add(seed)) queue.addLast(seed);
		}
		while (!queue.isEmpty() && result.size() < maxBlocks) {
			var cell = queue.removeFirst();
			// A rejected cell stays in visited, so it is never tested again.
			if (!exposedBlock.test(cell)) continue;
			result.add(cell);
			for (int[] side : NEIGHBORS) {
				if (visited.size() >= maxCandidates) break;
				var next = new Cell(cell.x + side[0], cell.y + side[1], cell.z + side[2]);
				if (!visited.contains(next) && intersectsAny(next, precomputed) && visited.add(next)) queue.addLast(next);
			}
		}
		return List.copyOf(result);
	}

	private static boolean intersectsAny(Cell cell, List<BeamBounds> beams) {
		for (var b : beams) if (intersects(cell, b.beam(), b.axialRadius(), b.horizontalRadius(), b.verticalRadius())) return true;
		return false;
	}

	public static boolean intersects(Cell cell, HeadlightBeam beam) {
		return intersects(cell, beam, radius(beam.forward()), radius(beam.right()), radius(beam.up()));
	}

	/**
	 * The cell is treated as its centre plus a margin on each beam axis. Along the beam, the cell
	 * passes when its span overlaps (0, range). Across the beam, the offsets minus the margins are
	 * divided by the cone half-size at the farthest reach, starting from 0.15 and 0.1, and must
	 * fall inside a unit ellipse.
	 */
	private static boolean intersects(Cell cell, HeadlightBeam beam, double axialRadius,
			double horizontalRadius, double verticalRadius) {
		double x = cell.x + 0.5 - beam.origin().x;
		double y = cell.y + 0.5 - beam.origin().y;
		double z = cell.z + 0.5 - beam.origin().z;
		double axial = x * beam.forward().x + y * beam.forward().y + z * beam.forward().z;
		double farthest = Math.min(beam.range(), axial + axialRadius);
		if (farthest <= 0.0D || axial - axialRadius >= beam.range()) return false;
		double side = Math.max(0.0D, Math.abs(x * beam.right().x + y * beam.right().y + z * beam.right().z)
				- horizontalRadius) / (0.15D + farthest * beam.horizontalTangent());
		double up = Math.max(0.0D, Math.abs(x * beam.up().x + y * beam.up().y + z * beam.up().z)
				- verticalRadius) / (0.1D + farthest * beam.verticalTangent());
		return side * side + up * up <= 1.0D;
	}
	/**
	 * This is half a unit cube's extent along the axis; for axis (0.6, 0.8, 0) it gives 0.7.
	 */
	private static double radius(Vec3 axis) { return 0.5D * (Math.abs(axis.x) + Math.abs(axis.y) + Math.abs(axis.z)); }
	private record BeamBounds(HeadlightBeam beam, double axialRadius, double horizontalRadius, double verticalRadius) {}
}
