/*
 * Records every block state and baked model that a static surface-discovery pass touches, and
 * rejects the pass when anything falls outside a small allow-list. A scope calls enter with its
 * world; from then on the static observe and observeModel hooks send positions, states and models
 * to the single active scope, but only on the entering thread and only for that world. exit
 * releases the slot. visit caps distinct chunks and states and checks each new state with
 * supported, while model walks each distinct model reflectively through NativeModels and binds
 * pinned wrappers into the delegate builder. After the pass, certifyModels compares observed
 * models with a fresh lookup, and valid, reason and modelBindings report the outcome.
 */
package io.github.sylavo.automobility.client.lighting;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Audits the block states and models requested by one static surface-discovery pass. */
final class HeadlightStaticSurfaceScope {
	/**
	 * At most one scope is active at a time across all threads, and activeThread limits the hooks
	 * to the thread that entered.
	 */
	private static HeadlightStaticSurfaceScope active;
	private static Thread activeThread;

	private BlockGetter world;
	private final Predicate<BlockPos> loaded;
	private final LongPredicate localEnvelope;
	/**
	 * Cleared when any visited chunk lies outside localEnvelope; unlike valid, clearing it does
	 * not reject the pass.
	 */
	private boolean localEnvelopeValid = true;
	private final Set<Long> chunks = new HashSet<>();
	/**
	 * Identity-based collections: states are compared by reference, models maps each model object
	 * to its cached walk verdict, and observedModels keeps the first model seen for each state.
	 */
	private final Set<BlockState> states = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<Object, Boolean> models = new IdentityHashMap<>();
	private final Map<BlockState, Object> observedModels = new IdentityHashMap<>();
	private final HeadlightDelegateBindings.Builder delegates = new HeadlightDelegateBindings.Builder();
	private boolean valid = true;
	private boolean modelCaptureStable = true;
	/**
	 * Stays as the default unless a rejection path overwrites it; the caps in recordModel and
	 * model reject without changing it.
	 */
	private String reason = "known_native";

	HeadlightStaticSurfaceScope(Predicate<BlockPos> loaded) {
		this(loaded, null);
	}

	HeadlightStaticSurfaceScope(Predicate<BlockPos> loaded, LongPredicate localEnvelope) {
		this.loaded = loaded;
		this.localEnvelope = localEnvelope;
	}

	boolean localEnvelopeValid() {
		return localEnvelopeValid;
	}

	boolean valid() {
		return valid && this.delegates.stillValid();
	}

	/**
	 * Returns null when model capture was unstable or when freeze throws IllegalStateException, so
	 * callers must treat null as having no usable bindings.
	 */
	HeadlightDelegateBindings modelBindings() {
		if (!this.modelCaptureStable) return null;
		try {
			return this.delegates.freeze();
		} catch (IllegalStateException ignored) {
			return null;
		}
	}

	String reason() {
		return this.reason;
	}

	void reject() {
		this.valid = false;
	}

	/**
	 * If another scope is already active, both scopes are rejected and the slot is left unchanged,
	 * so overlapping passes invalidate each other instead of sharing the hooks.
	 */
	boolean enter(BlockGetter world) {
		if (active != null) {
			active.reject();
			reject();
			return false;
		}
		this.world = world;
		active = this;
		activeThread = Thread.currentThread();
		return true;
	}

	/**
	 * Clears the static slot only when this scope owns it, so a scope whose enter failed cannot
	 * unregister the one that succeeded.
	 */
	void exit() {
		if (active == this) {
			active = null;
			activeThread = null;
		}
	}

	static void observe(BlockGetter world, BlockPos pos, BlockState state) {
		HeadlightStaticSurfaceScope current = active;
		// active is read once into a local so the checks and the visit use the same scope.
		if (current != null && activeThread == Thread.currentThread() && current.world == world) current.visit(pos, state);
	}

	/**
	 * Returns the model unchanged so it can sit inside a model lookup, and records only while
	 * HeadlightPinnedCollectorWrappers.ENABLED is set.
	 */
	static BlockStateModel observeModel(BlockStateModel model, BlockGetter world,
			BlockState state) {
		HeadlightStaticSurfaceScope current = active;
		if (HeadlightPinnedCollectorWrappers.ENABLED && current != null
				&& activeThread == Thread.currentThread() && current.world == world) {
			current.recordModel(state, model);
		}
		return model;
	}

	void recordModel(BlockState state, Object model) {
		// A state that resolves to two different model objects during one pass marks capture
		// unstable.
		if (this.observedModels.containsKey(state) && this.observedModels.get(state) != model) {
			this.modelCaptureStable = false;
			reject();
			return;
		}
		// Up to 256 distinct states are recorded; the first new state after that rejects the pass.
		if (this.observedModels.size() >= 256 && !this.observedModels.containsKey(state)) {
			this.modelCaptureStable = false;
			reject();
			return;
		}
		this.observedModels.put(state, model);
		model(model);
	}

	/**
	 * lookup gives the current model for each visited state, and air is skipped. A mismatch with
	 * the observed model rejects with model_root_changed. States never seen by observeModel are
	 * still checked through model.
	 */
	void certifyModels(Function<BlockState, Object> lookup) {
		if (!this.valid) return;
		for (BlockState state : this.states) {
			if (state.isAir()) continue;
			Object model = lookup.apply(state);
			if (this.observedModels.containsKey(state) && this.observedModels.get(state) != model) {
				this.modelCaptureStable = false;
				this.reason = "model_root_changed";
				reject();
				return;
			}
			model(model);
		}
	}

	void visit(BlockPos pos, BlockState state) {
		if (!this.valid) return;
		// Packs the chunk X into the high 32 bits and the chunk Z into the low 32 bits. For
		// example, x=35 and z=-1 give chunk (2,-1), which packs to 0x00000002FFFFFFFF.
		long chunk = ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xFFFFFFFFL);
		if (this.localEnvelope != null && !this.localEnvelope.test(chunk)) this.localEnvelopeValid = false;
		// loaded is tested only on the first visit to each chunk, and the 65th distinct chunk
		// rejects the pass.
		if (this.chunks.add(chunk) && (this.chunks.size() > 64 || !this.loaded.test(pos))) {
			this.reason = "unloaded_or_chunk_cap";
			reject();
			return;
		}
		// Each new state is checked once; the 257th distinct state or any unsupported one rejects
		// the pass.
		if (this.states.add(state) && (this.states.size() > 256 || !supported(state))) {
			this.reason = "unsupported_state:" + (state == null ? "null" : state.getClass().getName());
			reject();
		}
	}

	static boolean supported(BlockState state) {
		// An exact BlockState class is required, so any subclass fails; the block must also be on
		// the list, hold no fluid and have no dynamic shape.
		if (state == null || state.getClass() != BlockState.class) return false;
		Block b = state.getBlock();
		boolean known = b == Blocks.AIR || b == Blocks.CAVE_AIR || b == Blocks.VOID_AIR
				|| b == Blocks.STONE
				|| b == Blocks.STONE_SLAB || b == Blocks.SMOOTH_STONE_SLAB
				|| b == Blocks.OAK_FENCE;
		return known && state.getFluidState().isEmpty() && !b.hasDynamicShape();
	}

	/**
	 * The verdict is cached per model identity, so each distinct model is walked once, and more
	 * than 256 distinct models rejects the pass. A cached false verdict takes its reason from
	 * NativeModels.failure, which holds whatever the latest walk left there.
	 */
	void model(Object model) {
		if (!this.valid) return;
		Boolean known = this.models.get(model);
		if (known == null) {
			if (this.models.size() >= 256) {
				reject();
				return;
			}
			known = NativeModels.closed(model, this.delegates);
			this.models.put(model, known);
		}
		if (!known) {
			this.reason = "model:" + NativeModels.failure;
			reject();
		}
	}

	/**
	 * Resolves the model classes and private fields once by reflection. Any failure leaves single
	 * null, so every closed call then returns false and failure holds the error text.
	 */
	private static final class NativeModels {
		private static Class<?> single;
		private static Class<?> weighted;
		private static Class<?> multipart;
		private static Class<?> part;
		private static Class<?> quads;
		private static Class<?> weightedListType;
		private static Class<?> weightedEntryType;
		private static Field singleModel;
		private static Field weightedList;
		private static Field multipartModels;
		private static Field partQuads;
		private static Field allQuads;
		private static String failure = "unknown_native_tree";

		static {
			try {
				ClassLoader loader = HeadlightStaticSurfaceScope.class.getClassLoader();
				single = Class.forName("net.minecraft.client.renderer.block.dispatch.SingleVariant", false, loader);
				weighted = Class.forName("net.minecraft.client.renderer.block.dispatch.WeightedVariants", false, loader);
				multipart = Class.forName("net.minecraft.client.renderer.block.dispatch.multipart.MultiPartModel", false, loader);
				part = Class.forName("net.minecraft.client.resources.model.SimpleModelWrapper", false, loader);
				quads = Class.forName("net.minecraft.client.resources.model.geometry.QuadCollection", false, loader);
				weightedListType = Class.forName("net.minecraft.util.random.WeightedList", false, loader);
				weightedEntryType = Class.forName("net.minecraft.util.random.Weighted", false, loader);
				singleModel = field(single, "model");
				weightedList = field(weighted, "list");
				multipartModels = field(multipart, "models");
				partQuads = field(part, "quads");
				allQuads = field(quads, "all");
			} catch (ReflectiveOperationException | RuntimeException error) {
				single = null;
				failure = error.toString();
			}
		}

		private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}

		/**
		 * failure is reset before each walk, and each call starts with a fresh identity stack and
		 * node counter.
		 */
		static boolean closed(Object model, HeadlightDelegateBindings.Builder delegates) {
			if (single == null) return false;
			failure = "unknown_native_tree";
			try {
				return walk(model, Collections.newSetFromMap(new IdentityHashMap<>()), new int[1], 0, delegates);
			} catch (ReflectiveOperationException | RuntimeException error) {
				failure = error.toString();
				return false;
			}
		}

		private static boolean walk(Object value, Set<Object> stack, int[] nodes, int depth,
				HeadlightDelegateBindings.Builder delegates) throws ReflectiveOperationException {
			// The walk fails on null, on depth over 8, on more than 128 nodes in one closed call,
			// or on a cycle. The stack holds only the current path and is popped in finally, so a
			// child reached through two branches is accepted.
			if (value == null || depth > 8 || ++nodes[0] > 128 || !stack.add(value)) return false;
			try {
				Class<?> type = value.getClass();
				// A pinned wrapper is unwrapped through delegate, which also registers the binding
				// in delegates, and the inner model is walked one level deeper.
				if (HeadlightPinnedCollectorWrappers.supported(value)) {
					return walk(HeadlightPinnedCollectorWrappers.delegate(value, delegates), stack, nodes, depth + 1, delegates);
				}
				if (type == single) return leaf(singleModel.get(value));
				if (type == weighted) {
					Object list = weightedList.get(value);
					if (list == null || list.getClass() != weightedListType) return false;
					Object unwrapped = list.getClass().getMethod("unwrap").invoke(list);
					// A weighted list must be an exact WeightedList whose unwrapped list is a
					// known native list with 1 to 64 entries, each an exact Weighted value.
					if (!(unwrapped instanceof List<?> entries) || !nativeList(entries) || entries.isEmpty() || entries.size() > 64) return false;
					for (Object entry : entries) {
						if (entry == null || entry.getClass() != weightedEntryType
								|| !walk(weightedEntryType.getMethod("value").invoke(entry), stack, nodes, depth + 1, delegates)) return false;
					}
					return true;
				}
				if (type == multipart) {
					Object selected = multipartModels.get(value);
					// Multipart children may be empty but may not exceed 64, and every child must
					// pass the walk.
					if (!(selected instanceof List<?> children) || !nativeList(children) || children.size() > 64) return false;
					for (Object child : children) if (!walk(child, stack, nodes, depth + 1, delegates)) return false;
					return true;
				}
				failure = "unknown_native_type:" + type.getName();
				return false;
			} finally {
				stack.remove(value);
			}
		}

		/**
		 * Accepts only a SimpleModelWrapper whose QuadCollection all list is a known native list
		 * of at most 4096 exact BakedQuad instances, none with tinted material.
		 */
		private static boolean leaf(Object value) throws ReflectiveOperationException {
			if (value == null || value.getClass() != part) return false;
			Object collection = partQuads.get(value);
			if (collection == null || collection.getClass() != quads) return false;
			Object all = allQuads.get(collection);
			if (!(all instanceof List<?> list) || !nativeList(list) || list.size() > 4096) return false;
			int visitedQuads = 0;
			for (Object item : list) {
				if (++visitedQuads > 4096) {
					failure = "quad_scan_cap";
					return false;
				}
				if (item == null || item.getClass() != BakedQuad.class || ((BakedQuad) item).materialInfo().isTinted()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The class name must be on the list, and the class must also be the one this class loader
		 * resolves for that name, so a same-named class from another loader fails.
		 */
		private static boolean nativeList(List<?> list) throws ClassNotFoundException {
			@SuppressWarnings("unchecked")
			Class<? extends List> type = (Class<? extends List>) list.getClass();
			String name = type.getName();
			boolean known = switch (name) {
				case "java.util.ArrayList", "java.util.Arrays$ArrayList",
						"java.util.ImmutableCollections$ListN", "java.util.ImmutableCollections$List12",
						"java.util.Collections$EmptyList", "java.util.Collections$SingletonList",
						"com.google.common.collect.RegularImmutableList",
						"com.google.common.collect.SingletonImmutableList",
						"it.unimi.dsi.fastutil.objects.ReferenceArrayList" -> true;
				default -> false;
			};
			if (!known) {
				failure = "unknown_list:" + name;
				return false;
			}
			return type == Class.forName(name, false, HeadlightStaticSurfaceScope.class.getClassLoader());
		}
	}
}
