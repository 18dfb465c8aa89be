/*
 * Client initializer that arms a direct vertex path only when a system property allows it, two
 * pinned mods match an exact version and the SHA-256 of their single jar, the core mod version is
 * on an exact list, the shader hooks resolve and the lit-batch size field is reachable.
 * renderBatch turns a batch's quad count into vertices and passes it to render. render lets a
 * caller's emitter fill a reusable scratch buffer, re-checks the shader state and the target
 * buffer, and only then pushes the bytes straight into the target through the Sodium writer. All
 * static state belongs to the thread that ran initialisation. The scratch buffer is dropped
 * whenever the level, block model set, render device or shader epoch changes.
 */
package io.github.sylavo.automobility.client.lighting.direct;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import io.github.sylavo.automobility.client.lighting.DirectRendererSupport;
import io.github.sylavo.automobility.client.lighting.direct.mixin.DirectBufferAccess;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class DirectFeature implements ClientModInitializer {
	/**
	 * Read once at class load; only a value equal to "true" (ignoring case) turns the path on, and
	 * the default is on.
	 */
	private static final boolean ENABLED = Boolean.parseBoolean(
		System.getProperty("automobility.experimental.directEntityScratch", "true")
	);
	/**
	 * armed is set only after every startup check passes; active marks a render in progress so
	 * clear() can refuse to run inside one.
	 */
	private static boolean armed;
	private static boolean active;
	/**
	 * render refuses any other thread, which keeps these unsynchronised statics on one thread.
	 */
	private static Thread owner;
	private static DirectPinnedIris iris;
	private static DirectScratch scratch;
	private static Class<?> batchClass;
	private static Field batchSize;
	/**
	 * Identities of the context the current scratch and epoch were built under; compared by
	 * reference in render and the tick handler.
	 */
	private static Object world, models, device;
	private static DirectPinnedIris.Snapshot epoch;
	private static long pushes, vertices, rejects, peakBytes, clears;

	public record Request(int vertices, VertexConsumer target, Consumer<VertexConsumer> emitter) {}

	@Override
	public void onInitializeClient() {
		if (!ENABLED) {
			System.out.println("[Automobility direct50] direct OFF; private integrated scalar");
			return;
		}
		try {
			Minecraft.getInstance();
			// If either pin fails, armed stays false and the feature stays off with no message.
			if (!pin("iris", "1.11.4+mc26.2", "F1F7AB57C974D193BA33AA285864A0DED949216F402116FCEAF4DC7739B4DD7C")
			|| !pin("sodium", "0.9.2+mc26.2", "16A5E91DB49750F8C046ECCA3B8F2AF5A28EA6F9B6581B42F123CA8FDA20864F")) return;
			var core = FabricLoader.getInstance().getModContainer("automobility").orElseThrow();
			if (!core.getMetadata().getVersion().getFriendlyString().equals("1.2.0-dev.50+26.2-fabric")
			    && !core.getMetadata().getVersion().getFriendlyString().equals("1.2.0-dev.51+26.2-fabric")
			    && !core.getMetadata().getVersion().getFriendlyString().equals("1.2.0-dev.52+26.2-fabric")
			    && !core.getMetadata().getVersion().getFriendlyString().equals("1.3.0-dev.8+26.2-fabric")
			    && !core.getMetadata().getVersion().getFriendlyString().equals("1.3.0+26.2-fabric")) return;
			iris = DirectPinnedIris.resolve();
			if (!iris.available()) return;
			// Opens the private size field of the batch class so renderBatch can read quad counts;
			// a missing class or field lands in the catch below.
			batchClass = Class.forName(
				"io.github.sylavo.automobility.client.lighting.VehicleHeadlightRenderer$LitBatch"
			);
			batchSize = batchClass.getDeclaredField("size");
			batchSize.setAccessible(true);
			owner = Thread.currentThread();
			armed = true;
			System.out.println("[Automobility direct50] direct ARMED; private integrated opt-in");
			// Drops the scratch as soon as the client level object changes, even before the next
			// render.
			ClientTickEvents.END_CLIENT_TICK.register(c -> {
				if (world != c.level) {
					clear();
					world = c.level;
				}
			});
			// Disarms before clearing, so renders that arrive later return false rather than
			// building a new scratch.
			ClientLifecycleEvents.CLIENT_STOPPING.register(c -> {
				System.out.println("[Automobility direct50] closing " + statistics());
				armed = false;
				clear();
				device = models = world = null;
			});
		} catch (Exception | LinkageError rejected) {
			armed = false;
			System.out.println("[Automobility direct50] direct unavailable " + rejected.getClass().getSimpleName());
		}
	}

	/**
	 * True only when the mod is present, its version string matches exactly, its origin is exactly
	 * one regular file, and that file's upper-case hex SHA-256 equals the wanted value;
	 * directories and multi-path origins are refused.
	 */
	private static boolean pin(String id, String version, String wanted) throws Exception {
		var mod = FabricLoader.getInstance().getModContainer(id).orElse(null);
		if (mod == null
		    || !version.equals(mod.getMetadata().getVersion().getFriendlyString())
		    || mod.getOrigin().getPaths().size() != 1) return false;
		var path = mod.getOrigin().getPaths().getFirst();
		if (!Files.isRegularFile(path)) return false;
		var digest = MessageDigest.getInstance("SHA-256");
		try (var stream = Files.newInputStream(path)) {
			byte[] block = new byte[65_536];
			// read returns -1 at end of stream; zero-length reads are skipped rather than fed to
			// the digest.
			for (int n; (n = stream.read(block)) >= 0;) if (n > 0) digest.update(block, 0, n);
		}
		return HexFormat.of().withUpperCase().formatHex(digest.digest()).equals(wanted);
	}

	public static boolean enabled() { return ENABLED && armed; }
	public static DirectRendererSupport.Observation supportObservation() {
		return new DirectRendererSupport.Observation(ENABLED, armed, pushes, vertices);
	}

	static DirectPinnedIris iris() { return iris; }
	static long pushes() { return pushes; }
	static long pushedVertices() { return vertices; }
	static long clears() { return clears; }
	/**
	 * Goes through clear(), so calling this during an active render throws instead of disabling.
	 */
	static void disable() {
		armed = false;
		clear();
	}

	public static void abortForFailure() { disable(); }

	/**
	 * Counts the refusal and returns false, so checks can end with return reject().
	 */
	private static boolean reject() {
		rejects++;
		return false;
	}

	public static String statistics() {
		return "enabled=" + ENABLED + " armed=" + armed + " pushes=" + pushes
			+ " vertices=" + vertices + " rejects=" + rejects
			+ " residentBytes=" + (scratch == null ? 0 : scratch.capacity())
			+ " peakBytes=" + peakBytes + " clears=" + clears;
	}

	/**
	 * Refuses to run during a render, because the scratch buffer is in use then. Dropping the
	 * epoch forces the next render to capture a fresh one.
	 */
	private static void clear() {
		if (active) throw new IllegalStateException("Reentrant scratch lifecycle");
		if (scratch != null) {
			scratch.close();
			scratch = null;
		}
		epoch = null;
		clears++;
	}

	/**
	 * Only the exact batch class passes, not subclasses. Size 3 gives 12 vertices; a product that
	 * overflows int is rejected, not wrapped.
	 */
	public static boolean renderBatch(Object batch, VertexConsumer target, Consumer<VertexConsumer> emitter) {
		if (!enabled()) return false;
		if (batch == null || batch.getClass() != batchClass) return reject();
		final int count;
		try {
			count = Math.multiplyExact(batchSize.getInt(batch), 4);
		} catch (ReflectiveOperationException | ArithmeticException rejected) {
			return reject();
		}
		return render(new Request(count, target, emitter));
	}

	/**
	 * Returns true only after the vertices are pushed, and false with the target untouched. Drift
	 * found after emitting throws instead of returning false.
	 */
	private static boolean render(Request request) {
		if (!enabled()) return false;
		// Requires the owner thread, no render in progress, an exact BufferBuilder exposing the
		// accessor, a target still building in quad topology, and counts that DirectAdmission
		// accepts.
		if (Thread.currentThread() != owner
		    || active
		    || request.target() == null
		    || request.target().getClass() != BufferBuilder.class
		    || !(request.target() instanceof DirectBufferAccess target)
		    || !target.automobility$directBuilding()
		    || !DirectAdmission.allows(request.vertices(), target.automobility$directVertices())
		    || target.automobility$directTopology() != PrimitiveTopology.QUADS) return reject();
		// A null snapshot means the shader state is not one this path handles, so nothing is
		// emitted.
		var before = iris.capture();
		var format = target.automobility$directFormat();
		if (before == null || !iris.isExtendedEntity(format)) return reject();
		var writer = VertexBufferWriter.tryOf(request.target());
		if (writer == null) return reject();
		// Saved so later checks can prove nothing else wrote to the target meanwhile.
		int initial = target.automobility$directVertices();
		var c = Minecraft.getInstance();
		var currentModels = c.getModelManager().getBlockStateModelSet();
		var currentDevice = RenderSystem.getDevice();
		// Any change of level, model set, device or shader epoch throws away the scratch and takes
		// this snapshot as the new epoch.
		if (world != c.level || models != currentModels || device != currentDevice
		    || epoch == null || !epoch.sameEpoch(before)) {
			clear();
			world = c.level;
			models = currentModels;
			device = currentDevice;
			epoch = before;
		}
		// Set before the emitter runs, so a clear() called from inside it throws; finally resets
		// it even when a check throws.
		active = true;
		try {
			if (scratch == null) scratch = new DirectScratch();
			// Sized for exactly this request and stamped with the ids captured before emitting.
			scratch.reset(request.vertices(), before.ids());
			peakBytes = Math.max(peakBytes, scratch.capacity());
			// The emitter writes only into the scratch, never into the target, so a failure here
			// leaves the target as it was.
			request.emitter().accept(scratch);
			ByteBuffer bytes = scratch.finish();
			// Re-captures and re-checks everything after emitting. Any change throws before the
			// target is touched. The scratch must hold exactly vertices × 56 bytes in a direct
			// buffer, because its native address is passed on.
			var after = iris.capture();
			if (after == null
			    || !before.sameEpoch(after)
			    || !before.ids().equals(after.ids())
			    || !target.automobility$directBuilding()
			    || target.automobility$directVertices() != initial
			    || target.automobility$directFormat() != format
			    || target.automobility$directTopology() != PrimitiveTopology.QUADS
			    || !DirectAdmission.allows(request.vertices(), initial)
			    || bytes.remaining() != DirectAdmission.bytes(request.vertices())
			    || !bytes.isDirect()) {
				throw new IllegalStateException("Scratch preflight drift before target mutation");
			}
			long address = MemoryUtil.memAddress(bytes);
			try (var stack = MemoryStack.stackPush()) {
				// Finishes any pending vertex in the builder before the bulk push appends the raw
				// bytes.
				target.automobility$directFinishVertex();
				writer.push(stack, address, request.vertices(), format);
			}
			// Unlike the checks above, this one throws after the target has already been changed.
			if (target.automobility$directVertices() != initial + request.vertices()) {
				throw new IllegalStateException("Native push count mismatch after mutation");
			}
			// Counters move only on a successful push.
			pushes++;
			vertices += request.vertices();
			return true;
		} finally {
			active = false;
		}
	}
}
