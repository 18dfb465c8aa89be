/*
 * Decides which vehicle headlights are lit and how each frame's lighting work is split among them.
 * mainBudget turns a quality level into totals. coverageQuotas, quotas and smallQuotas divide
 * those totals evenly per slot and then among a slot's members by their fade weights from shares.
 * Scheduler.update runs once per tick over scored Candidates and remembers recently lit sources.
 * It returns Contributions whose slot numbers and fade states feed the quota methods, and
 * observeLive calls for the same tick must come before update to count.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class VehicleLightingPolicy {
	public static final int MAX_CANDIDATES = 32;
	public static final int MAX_HEADLIGHT_CARS = 7;
	public static final int MAX_ACTIVE_CARS = 8;
	public static final int MAX_BASELINE_CARS = 32;
	public static final int MAX_RECENT_SOURCES = 64;
	/**
	 * A remembered source is dropped once more than 40 ticks pass since it was last a target.
	 */
	public static final int RECENT_TICKS = 40;
	/**
	 * Ticks a Contribution takes to fade linearly from its start weight to 0 or 1.
	 */
	public static final int FADE_TICKS = 4;
	/**
	 * Multiplier on an incumbent's score when ranking, so a newcomer must score over 15% higher to
	 * displace it.
	 */
	private static final double INCUMBENT_MARGIN = 1.15;

	private VehicleLightingPolicy() {
	}

	/**
	 * Per-frame work totals for the headlight pass across all cars; the quota methods divide these
	 * fields among cars.
	 */
	public record MainBudget(
			int maxCars,
			int maxActiveCars,
			int discoveryRays,
			int candidates,
			int blocks,
			int modelQuads,
			int testedPatches,
			int patches,
			int visibilityRays,
			int nearBlocks
	) {}

	/**
	 * Scales most fields by a unit count per quality. BALANCED (3 units) gives 138,240 tested
	 * patches, 276,480 visibility rays, 23,040 patches, 110,592 model quads and 384 near blocks,
	 * while discovery rays, candidates and blocks stay fixed. POTATO and ECONOMY share 2 units and
	 * get no near blocks.
	 */
	public static MainBudget mainBudget(VehicleLightQuality quality) {
		int units = switch (quality) {
			case POTATO -> 2;
			case ECONOMY -> 2;
			case BALANCED -> 3;
			case HIGH -> 4;
		};
		int discovery = 3_237;
		int tested = 46_080 * units;
		return new MainBudget(
				MAX_HEADLIGHT_CARS,
				MAX_ACTIVE_CARS,
				discovery,
				24_576,
				4_608,
				1_536 * units * 24,
				tested,
				7_680 * units,
				tested * 2,
				quality == VehicleLightQuality.ECONOMY || quality == VehicleLightQuality.POTATO ? 0 : 128 * units
		);
	}

	/**
	 * One car's share of a MainBudget, with the same fields minus the car limits.
	 */
	public record MainQuota(
			int discoveryRays,
			int candidates,
			int blocks,
			int modelQuads,
			int testedPatches,
			int patches,
			int visibilityRays,
			int nearBlocks
	) {}

	public record CoverageQuota(MainQuota base, MainQuota detail) {}

	/**
	 * Every visible car gets an even base quota capped at ECONOMY totals. Refined cars also get a
	 * detail quota from whatever the budget holds above that floor. Example with a HIGH budget,
	 * four visible cars and two refined slots: base tested patches are min(184,320, 92,160) / 4 =
	 * 23,040 each, and each slot's detail is (184,320 - 92,160) / 2 = 46,080 times the car's
	 * share.
	 */
	public static Map<Integer, CoverageQuota> coverageQuotas(
			MainBudget budget,
			List<Candidate> visible,
			List<Contribution> refinement,
			double time
	) {
		// An empty visible list returns an empty map before the refinement size is checked.
		if (visible.size() > MAX_CANDIDATES) {
			throw new IllegalArgumentException("Unbounded baseline fleet");
		} else if (visible.isEmpty()) {
			return Map.of();
		} else if (refinement.size() > budget.maxActiveCars()) {
			throw new IllegalArgumentException("Unbounded refinement fleet");
		}

		// Each refined car must also be visible, so its detail always adds to a base quota.
		var ids = new HashSet<Integer>();
		for (var item : visible) {
			if (!ids.add(item.id())) {
				throw new IllegalArgumentException("Duplicate baseline source");
			}
		}
		for (var item : refinement) {
			if (!ids.contains(item.id())) {
				throw new IllegalArgumentException("Refinement without coverage");
			}
		}

		// Slots, not cars, bound the split: a retiring and an incoming light sharing a slot divide
		// one slot's detail.
		var slots = (int) refinement.stream().mapToInt(Contribution::slot).distinct().count();
		if (slots > budget.maxCars()) {
			throw new IllegalArgumentException("Unbounded detail slots");
		}
		// Detail is handed out only when the budget has near blocks and some car is refined;
		// otherwise every car gets the zero detail.
		boolean fine = budget.nearBlocks() > 0 && slots > 0;
		// Every visible car gets an economy-level base share; the rest goes to refined cars.
		var floor = mainBudget(VehicleLightQuality.ECONOMY);
		int baseTests = Math.min(budget.testedPatches(), floor.testedPatches());
		int basePatches = Math.min(budget.patches(), floor.patches());
		int baseRays = Math.min(budget.visibilityRays(), floor.visibilityRays());
		int count = visible.size();
		// Discovery rays, candidates and blocks are capped per car; 3,237 discovery rays over five
		// cars give 647 each, and over one car 1,079.
		var base = new MainQuota(
				Math.min(1_079, budget.discoveryRays() / count),
				Math.min(8_192, budget.candidates() / count),
				Math.min(1_536, budget.blocks() / count),
				budget.modelQuads() / count,
				baseTests / count,
				basePatches / count,
				baseRays / count,
				0
		);
		var zero = new MainQuota(0, 0, 0, 0, 0, 0, 0, 0);
		var detail = new HashMap<Integer, MainQuota>();
		if (fine) {
			var weights = shares(refinement, time);
			for (var item : refinement) {
				double share = weights.get(item.id());
				detail.put(item.id(), new MainQuota(
						0,
						0,
						0,
						0,
						portion(budget.testedPatches() - baseTests, Integer.MAX_VALUE, slots, share),
						portion(budget.patches() - basePatches, Integer.MAX_VALUE, slots, share),
						portion(budget.visibilityRays() - baseRays, Integer.MAX_VALUE, slots, share),
						portion(budget.nearBlocks(), 128, slots, share)
				));
			}
		}

		var result = new LinkedHashMap<Integer, CoverageQuota>();
		for (var item : visible) {
			result.put(item.id(), new CoverageQuota(base, detail.getOrDefault(item.id(), zero)));
		}
		// The returned map is unmodifiable, and Map.copyOf does not keep the insertion order of
		// result.
		return Map.copyOf(result);
	}

	/**
	 * Fades are evaluated half a tick after the latest start, so a light started this tick is
	 * already 1/8 of the way to its target.
	 */
	public static Map<Integer, MainQuota> quotas(MainBudget budget, List<Contribution> contributions) {
		double time = contributions.stream().mapToDouble(Contribution::startTick).max().orElse(0) + 0.5;
		return quotas(budget, contributions, time);
	}

	/**
	 * Each field is split evenly per distinct slot, capped per slot for discovery rays,
	 * candidates, blocks and near blocks, and then scaled by the car's share within its slot.
	 * Example: two slots and 3,237 discovery rays give min(1,079, 1,618) = 1,079 per slot, so a
	 * car holding half its slot gets 539.
	 */
	public static Map<Integer, MainQuota> quotas(MainBudget budget, List<Contribution> contributions, double time) {
		if (contributions.isEmpty()) {
			return Map.of();
		}

		int count = contributions.size();
		if (count > budget.maxActiveCars()) {
			throw new IllegalArgumentException("Unbudgeted headlight contributions");
		}
		var slots = (int) contributions.stream()
				.mapToInt(Contribution::slot)
				.distinct()
				.count();
		if (slots > budget.maxCars()) {
			throw new IllegalArgumentException("Unbudgeted steady slots");
		}

		var shares = shares(contributions, time);
		var result = new LinkedHashMap<Integer, MainQuota>();
		for (var item : contributions) {
			double share = shares.get(item.id());
			result.put(item.id(), new MainQuota(
					portion(budget.discoveryRays(), 1_079, slots, share),
					portion(budget.candidates(), 8_192, slots, share),
					portion(budget.blocks(), 1_536, slots, share),
					portion(budget.modelQuads(), Integer.MAX_VALUE, slots, share),
					portion(budget.testedPatches(), Integer.MAX_VALUE, slots, share),
					portion(budget.patches(), Integer.MAX_VALUE, slots, share),
					portion(budget.visibilityRays(), Integer.MAX_VALUE, slots, share),
					portion(budget.nearBlocks(), 128, slots, share)
			));
		}
		return Map.copyOf(result);
	}

	/**
	 * Spreads maxCars cars' worth of work over count cars, never above the per-car base. With
	 * maxCars 3 and count 4, each field becomes 3/4 of its base; a count up to 3 keeps the full
	 * base. count may be maxCars + 1, matching smallActiveLimit.
	 */
	public static VehicleSmallLampLighting.Budget smallQuota(VehicleSmallLampLighting.Budget base, int count) {
		if (count < 1 || count > base.maxCars() + 1) {
			throw new IllegalArgumentException("Invalid small-light plan");
		}

		int cars = base.maxCars();
		return new VehicleSmallLampLighting.Budget(
				base.radius(),
				cars,
				Math.min(base.maxCandidateVisits(), cars * base.maxCandidateVisits() / count),
				base.maxCandidates(),
				Math.min(base.maxBlocks(), cars * base.maxBlocks() / count),
				Math.min(base.maxModelQuads(), cars * base.maxModelQuads() / count),
				Math.min(base.maxTestedPatches(), cars * base.maxTestedPatches() / count),
				Math.min(base.maxPatches(), cars * base.maxPatches() / count),
				Math.min(base.maxRays(), cars * base.maxRays() / count),
				base.divisions(),
				base.maxCameraDistance()
		);
	}

	/**
	 * One more than the small-lamp car limit, so a fading-out light can sit beside a full set;
	 * zero when the budget allows no cars.
	 */
	public static int smallActiveLimit(VehicleLightQuality quality) {
		var budget = VehicleSmallLampLighting.budget(quality);
		return budget.maxCars() == 0 ? 0 : budget.maxCars() + 1;
	}

	/**
	 * Since slots never exceed maxCars, cars * base / slots is at least the base. Each slot
	 * therefore gets the full per-car base, and its members split it by share.
	 */
	public static Map<Integer, VehicleSmallLampLighting.Budget> smallQuotas(
			VehicleSmallLampLighting.Budget base,
			List<Contribution> contributions,
			double time
	) {
		if (contributions.isEmpty()) {
			return Map.of();
		}
		var slots = (int) contributions.stream()
				.mapToInt(Contribution::slot)
				.distinct()
				.count();
		if (slots > base.maxCars() || contributions.size() > base.maxCars() + 1) {
			throw new IllegalArgumentException("Unbudgeted small-light contributions");
		}
		var shares = shares(contributions, time);
		var result = new LinkedHashMap<Integer, VehicleSmallLampLighting.Budget>();
		int cars = base.maxCars();
		for (var item : contributions) {
			double share = shares.get(item.id());
			result.put(item.id(), new VehicleSmallLampLighting.Budget(
					base.radius(),
					cars,
					portion(cars * base.maxCandidateVisits(), base.maxCandidateVisits(), slots, share),
					base.maxCandidates(),
					portion(cars * base.maxBlocks(), base.maxBlocks(), slots, share),
					portion(cars * base.maxModelQuads(), base.maxModelQuads(), slots, share),
					portion(cars * base.maxTestedPatches(), base.maxTestedPatches(), slots, share),
					portion(cars * base.maxPatches(), base.maxPatches(), slots, share),
					portion(cars * base.maxRays(), base.maxRays(), slots, share),
					base.divisions(),
					base.maxCameraDistance()
			));
		}
		return Map.copyOf(result);
	}

	/**
	 * Integer-divides total by slots, caps per slot, then floors the share; slots is at least 1
	 * because callers reach here only with non-empty lists. Example: total 1,000, cap 400, three
	 * slots and share 0.5 give min(400, 333) * 0.5, floored to 166.
	 */
	private static int portion(int total, int perSlotCap, int slots, double share) {
		return (int) Math.floor(Math.min(perSlotCap, total / slots) * share);
	}

	// Splits each slot among its members by fade weight, or evenly when the slot's weights are all zero.
	private static Map<Integer, Double> shares(List<Contribution> plan, double time) {
		// Weights are summed per slot first. A retiring light at 0.25 and an incoming one at 0.75
		// get shares 0.25 and 0.75, and two zero-weight members get 0.5 each.
		var totals = new java.util.HashMap<Integer, Double>();
		for (var item : plan) {
			totals.merge(item.slot(), (double) item.weight(time), Double::sum);
		}
		var result = new java.util.HashMap<Integer, Double>();
		for (var item : plan) {
			double total = totals.get(item.slot());
			long members = plan.stream().filter(other -> other.slot() == item.slot()).count();
			result.put(item.id(), total > 0 ? item.weight(time) / total : 1.0 / members);
		}
		return result;
	}

	/**
	 * Scheduler treats a changed lightToken under the same identity as a stale recent entry but
	 * keeps the active light; a changed identity drops both.
	 */
	public record SourceKey(UUID identity, int lightToken) {
		public SourceKey {
			if (identity == null) {
				throw new IllegalArgumentException("Missing source identity");
			}
		}
	}

	/**
	 * A light offered for one tick: score ranks it, and cost counts against costLimit.
	 */
	public record Candidate(int id, double score, int cost, SourceKey source) {
		/**
		 * Derives the source from the id alone, so such candidates fall back to id order within
		 * the stable order.
		 */
		public Candidate(int id, double score, int cost) {
			this(id, score, cost, new SourceKey(new UUID(0, id), 0));
		}

		public Candidate {
			if (!Double.isFinite(score) || score < 0 || cost < 1 || source == null) {
				throw new IllegalArgumentException("Invalid light candidate");
			}
		}
	}

	/**
	 * Breaks score ties by source identity, then id, so ranking does not depend on input order.
	 */
	private static final Comparator<Candidate> STABLE_SOURCE_ORDER = Comparator
			.<Candidate, UUID>comparing(item -> item.source().identity())
			.thenComparingInt(Candidate::id);

	public static Comparator<Candidate> stableSourceOrder() {
		return STABLE_SOURCE_ORDER;
	}

	/**
	 * A light fades from startWeight at startTick toward 1 if target, else toward 0. In Scheduler
	 * output, a slot holds at most one target and one retiring light.
	 */
	public record Contribution(int id, int cost, double startTick, float startWeight, boolean target, int slot) {
		public Contribution(int id, int cost, double startTick, float startWeight, boolean target) {
			this(id, cost, startTick, startWeight, target, id);
		}

		public Contribution {
			if (cost < 1 || !Double.isFinite(startTick) || !Float.isFinite(startWeight) || startWeight < 0 || startWeight > 1) {
				throw new IllegalArgumentException("Invalid light transition");
			}
		}

		/**
		 * Example: startWeight 0.2 with target set, at startTick + 2, gives 0.2 + 0.8 * 0.5 = 0.6;
		 * a non-finite time returns startWeight unchanged.
		 */
		public float weight(double time) {
			if (!Double.isFinite(time)) return startWeight;
			double fraction = Math.max(0, Math.min(1, (time - startTick) / FADE_TICKS));
			float end = target ? 1 : 0;
			return (float) (startWeight + (end - startWeight) * fraction);
		}
	}

	public static final class Scheduler {
		private final Map<Integer, Contribution> active = new LinkedHashMap<>();
		/**
		 * Insertion order puts the longest-unrefreshed source first, which is what the 64-entry
		 * trim removes.
		 */
		private final Map<Integer, RecentSource> recent = new LinkedHashMap<>();
		/**
		 * Sources seen in observedTick for ids already in recent; cleared whenever a new tick is
		 * observed.
		 */
		private final Map<Integer, SourceKey> observed = new java.util.HashMap<>();
		private long observedTick = Long.MIN_VALUE;
		private long tick = Long.MIN_VALUE;
		private List<Contribution> plan = List.of();

		public void reset() {
			active.clear();
			recent.clear();
			observed.clear();
			observedTick = Long.MIN_VALUE;
			tick = Long.MIN_VALUE;
			plan = List.of();
		}

		/**
		 * Keeps a remembered source alive when it is not among that tick's candidates; ids not
		 * already in recent are ignored.
		 */
		public void observeLive(long tick, int id, SourceKey source) {
			if (observedTick != tick) {
				observed.clear();
				observedTick = tick;
			}
			if (recent.containsKey(id)) {
				observed.put(id, source);
			}
		}

		public int recentCount() {
			return recent.size();
		}

		private record RecentSource(SourceKey source, long lastVisibleTick) {}

		/**
		 * Chooses up to steadyLimit targets within costLimit, and holds up to activeLimit lights
		 * including ones fading out. A repeat call for the same tick returns the previous plan
		 * without reading the new input.
		 */
		public List<Contribution> update(
				long tick,
				int steadyLimit,
				int activeLimit,
				int costLimit,
				List<Candidate> input
		) {
			if (steadyLimit < 0
					|| steadyLimit > activeLimit
					|| activeLimit > MAX_ACTIVE_CARS
					|| costLimit < 0
					|| input.size() > MAX_CANDIDATES) {
				throw new IllegalArgumentException("Invalid lighting limits");
			}
			if (this.tick == tick) return plan;
			this.tick = tick;
			var candidates = new java.util.HashMap<Integer, Candidate>();
			var bounded = input.stream()
					.sorted(Comparator.comparingDouble(Candidate::score)
							.reversed()
							.thenComparing(STABLE_SOURCE_ORDER))
					.toList();
			for (var item : bounded) {
				if (candidates.put(item.id(), item) != null) {
					throw new IllegalArgumentException("Duplicate light ID");
				}
			}
			if (observedTick != tick) {
				observed.clear();
				observedTick = tick;
			}
			for (var item : bounded) {
				if (recent.containsKey(item.id())) {
					observed.put(item.id(), item.source());
				}
			}
			// Stale recent entries are dropped; a changed identity or a rewound tick also drops the active light.
			var forgotten = new HashSet<Integer>();
			// Example: a source whose token changed stays active but leaves recent; one unseen
			// this tick or seen at a rewound tick leaves both.
			recent.entrySet().removeIf(entry -> {
				var current = observed.get(entry.getKey());
				boolean stale = current == null
						|| !current.equals(entry.getValue().source())
						|| tick < entry.getValue().lastVisibleTick()
						|| tick - entry.getValue().lastVisibleTick() > RECENT_TICKS;
				if (current == null
						|| !current.identity().equals(entry.getValue().source().identity())
						|| tick < entry.getValue().lastVisibleTick()) {
					forgotten.add(entry.getKey());
				}
				return stale;
			});
			active.keySet().removeAll(forgotten);
			// Lights that are no longer candidates are removed, as are retiring lights that have
			// faded to zero.
			active.entrySet().removeIf(entry -> !candidates.containsKey(entry.getKey())
					|| (!entry.getValue().target() && entry.getValue().weight(tick) <= 0));

			// Current targets and recently shown sources get a score margin over newcomers.
			var ranked = new ArrayList<>(bounded);
			// Example: a recent source scoring 0.9 ranks as 1.035 and beats a newcomer at 1.0, but
			// one scoring 0.85 ranks as 0.9775 and loses.
			ranked.sort(Comparator.comparingDouble((Candidate candidate) -> {
				var resident = active.get(candidate.id());
				return candidate.score() * (
						(resident != null && resident.target()) || recent.containsKey(candidate.id())
								? INCUMBENT_MARGIN
								: 1.0
				);
			}).reversed().thenComparing(STABLE_SOURCE_ORDER));
			Set<Integer> desired = new HashSet<>();
			int desiredCost = 0;
			// Targets started under FADE_TICKS ago are kept first, while they fit the limits, so a
			// fade-in is not reversed midway.
			for (var item : ranked) {
				var resident = active.get(item.id());
				if (resident != null
						&& resident.target()
						&& tick - resident.startTick() < FADE_TICKS
						&& desired.size() < steadyLimit
						&& item.cost() <= costLimit - desiredCost) {
					desired.add(item.id());
					desiredCost += item.cost();
				}
			}
			// Remaining target places go in rank order; a car too costly for what is left is
			// skipped, letting cheaper lower-ranked cars in.
			for (var item : ranked) {
				if (desired.size() >= steadyLimit) break;
				if (desired.contains(item.id())) continue;
				if (item.cost() > costLimit - desiredCost) {
					continue;
				}
				desired.add(item.id());
				desiredCost += item.cost();
			}

			// A light keeping its role keeps its fade and takes the new cost. A light switching
			// role restarts its fade from its current weight, so its brightness never jumps.
			for (var entry : active.entrySet()) {
				var old = entry.getValue();
				boolean target = desired.contains(entry.getKey());
				int cost = candidates.get(entry.getKey()).cost();
				entry.setValue(old.target() == target
						? new Contribution(old.id(), cost, old.startTick(), old.startWeight(), target, old.slot())
						: new Contribution(old.id(), cost, tick, old.weight(tick), target, old.slot()));
			}
			// Compares raw score; on ties, the later source in stable order counts as weaker.
			var order = Comparator.<Contribution>comparingDouble(item -> candidates.get(item.id()).score())
					.thenComparing((a, b) -> STABLE_SOURCE_ORDER.compare(
							candidates.get(b.id()), candidates.get(a.id())));
			// Evicts the weakest lights, targets included, until count and total cost fit.
			// Retiring lights are then capped at steadyLimit, because compactSlots needs a
			// distinct slot below steadyLimit for each.
			while (active.size() > activeLimit || totalCost() > costLimit) {
				active.remove(active.values().stream().min(order).orElseThrow().id());
			}
			while (active.values().stream().filter(value -> !value.target()).count() > steadyLimit) {
				var weakest = active.values().stream()
						.filter(value -> !value.target())
						.min(order)
						.orElseThrow();
				active.remove(weakest.id());
			}
			// Desired lights join while count, cost and a slot allow. One sharing a slot with a
			// retiring light starts at weight 0 to crossfade; otherwise it appears at full weight.
			for (var item : ranked) {
				if (!desired.contains(item.id()) || active.containsKey(item.id()) || active.size() >= activeLimit) {
					continue;
				} else if (item.cost() > costLimit - totalCost()) {
					continue;
				} else if (availableSlot(steadyLimit) < 0) {
					continue;
				}
				int slot = availableSlot(steadyLimit);
				boolean replacement = active.values().stream().anyMatch(existing -> existing.slot() == slot);
				active.put(item.id(), new Contribution(
						item.id(), item.cost(), tick, replacement ? 0f : 1f, true, slot));
			}
			compactSlots(steadyLimit);
			// Each target moves to the end of recent with this tick, so the trim below removes the
			// longest-unlit sources first.
			for (var item : active.values()) {
				if (!item.target()) continue;
				var source = candidates.get(item.id()).source();
				recent.remove(item.id());
				recent.put(item.id(), new RecentSource(source, tick));
			}
			while (recent.size() > MAX_RECENT_SOURCES) {
				recent.remove(recent.keySet().iterator().next());
			}
			plan = active.values().stream().sorted(Comparator.comparingInt(Contribution::id)).toList();
			return plan;
		}

		private int totalCost() {
			return active.values().stream().mapToInt(Contribution::cost).sum();
		}

		/**
		 * Lights are visited by slot, then id. Each keeps its slot if that slot is below
		 * steadyLimit and free among lights of its role, else moves to the lowest free one. A slot
		 * can thus hold one target and one retiring light.
		 */
		private void compactSlots(int steadyLimit) {
			var targets = new HashSet<Integer>();
			var items = active.values().stream()
					.sorted(Comparator.comparingInt(Contribution::slot).thenComparingInt(Contribution::id))
					.toList();
			for (var item : items) {
				if (!item.target()) continue;
				int slot = item.slot();
				if (slot >= steadyLimit || targets.contains(slot)) {
					slot = -1;
					for (int index = 0; index < steadyLimit; index++) {
						if (!targets.contains(index)) {
							slot = index;
							break;
						}
					}
				}
				if (slot < 0) {
					throw new IllegalStateException("Too many target lights");
				}
				targets.add(slot);
				replaceSlot(item, slot);
			}
			var retiring = new HashSet<Integer>();
			for (var item : items) {
				if (item.target()) continue;
				int slot = item.slot();
				if (slot >= steadyLimit || retiring.contains(slot)) {
					slot = -1;
					for (int index = 0; index < steadyLimit; index++) {
						if (!retiring.contains(index)) {
							slot = index;
							break;
						}
					}
				}
				if (slot < 0) {
					throw new IllegalStateException("Too many retiring lights");
				}
				retiring.add(slot);
				replaceSlot(item, slot);
			}
		}

		private void replaceSlot(Contribution item, int slot) {
			if (item.slot() != slot) {
				active.put(item.id(), new Contribution(
						item.id(), item.cost(), item.startTick(), item.startWeight(), item.target(), slot));
			}
		}

		/**
		 * Returns the lowest slot below steadyLimit holding no light, or -1 when no such slot
		 * exists and no slot holds a lone retiring light.
		 */
		private int availableSlot(int steadyLimit) {
			for (int slot = 0; slot < steadyLimit; slot++) {
				int index = slot;
				if (active.values().stream().noneMatch(item -> item.slot() == index)) {
					return slot;
				}
			}
			// Otherwise share the lowest slot held by a lone retiring light.
			return active.values().stream()
					.filter(item -> !item.target())
					.filter(item -> active.values().stream()
							.filter(other -> other.slot() == item.slot())
							.count() == 1)
					.mapToInt(Contribution::slot)
					.min()
					.orElse(-1);
		}

		/**
		 * Returns null for an id not currently held.
		 */
		public Contribution contribution(int id) {
			return active.get(id);
		}

		public int retainedCount() {
			return active.size();
		}
	}
}
