/*
 * Builds and queues translucent, full-bright geometry for up to two headlight cones per vehicle
 * each frame, clipping each cone volume against the block collision boxes around it. submit walks
 * every cell in a cone's bounding box and feeds collision boxes or unloaded cells into the volume.
 * It then appends the resulting vertices into a pooled float array and queues a callback that
 * later writes them into the render buffer. beginFrame must run before each frame's submissions,
 * resetting the counters and the seen-vehicle set. The first guard failure disables all cone
 * drawing until invalidate clears it while no lease is held, and snapshot reports the counters.
 */
package io.github.sylavo.automobility.client.lighting;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.render.AutomobileEntityRenderer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

public final class VehicleConeRenderer {
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Fixed pool of seven mesh arrays; each car takes one lease per frame, so no more than seven
     * cars get cones in one frame.
     */
    private static final VehicleConeMesh.Lease[] LEASES = new VehicleConeMesh.Lease[7];
    private static final VehicleConeCollision VISITOR = new VehicleConeCollision();
    /**
     * Identity-backed, so vehicles are matched by reference rather than equals.
     */
    private static final Set<AutomobileEntity> SEEN =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private static long frame;
    /**
     * Bumped by invalidate; a callback queued under an older generation draws nothing.
     */
    private static long generation;
    private static long visits;
    private static long boxes;
    private static long shapeCalls;
    private static int queued;
    private static int emitted;
    private static int beams;
    private static int vertices;
    private static int unknown;
    /**
     * Holds the first failure message; while non-null, submit returns at once and queued callbacks
     * skip drawing.
     */
    private static String failure;

    static {
        for (int i = 0; i < LEASES.length; i++)
            LEASES[i] = new VehicleConeMesh.Lease();
    }

    public record Snapshot(long frame, long generation, int meshArrays,
            int heldMeshes, int queued, int emitted, int beams, long blockVisits,
            long shapeCalls, long collisionBoxes, int vertices,
            int unknownCells, String failure) {}

    public static Snapshot snapshot() {
        // Counts leases whose callback has not yet released them.
        int held = 0;
        for (VehicleConeMesh.Lease lease : LEASES)
            if (lease.held()) held++;
        return new Snapshot(frame, generation, LEASES.length, held, queued,
                emitted, beams, visits, shapeCalls, boxes, vertices, unknown,
                failure);
    }

    /**
     * A lease still held at frame start means a queued callback never reached its release, and a
     * lease creation count other than seven means arrays were made outside the pool; either
     * disables cones.
     */
    public static void beginFrame() {
        frame++;
        for (VehicleConeMesh.Lease lease : LEASES)
            if (lease.held()) fail(new IllegalStateException(
                    "Cone callback did not finish its frame"));
        if (VehicleConeMesh.Lease.creations() != LEASES.length)
            fail(new IllegalStateException("Unexpected cone mesh allocation"));
        SEEN.clear();
        shapeCalls = boxes = visits = 0L;
        unknown = vertices = beams = emitted = queued = 0;
    }

    public static void invalidate() {
        generation++;
        boolean held = false;
        for (VehicleConeMesh.Lease lease : LEASES) held |= lease.held();
        // The failure is cleared only when no lease is outstanding, so rendering resumes only from
        // a state where every mesh is free.
        if (!held) failure = null;
    }

    private static void fail(Throwable problem) {
        // Only the first failure is kept and printed; later ones are dropped.
        if (failure == null) {
            failure = problem.getClass().getSimpleName() + ": "
                    + problem.getMessage();
            System.err.println("[Automobility cones] stopped after guard failure: "
                    + failure);
        }
    }

    private static VehicleConeGeometry.V v(Vec3 point) {
        return new VehicleConeGeometry.V(point.x, point.y, point.z);
    }

    public static void submit(AutomobileEntityRenderer.State state,
            PoseStack pose, SubmitNodeCollector collector,
            List<HeadlightBeam> sources) {
        if (failure != null ||
                ComplementaryTemporalProjection.isShadowPass() ||
                sources.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        if (world == null || state.automobile == null ||
                state.automobile.level() != world) return;
        // A vehicle submitted again in the same frame is ignored, which keeps one lease per car.
        if (SEEN.contains(state.automobile)) return;
        // At most two beams per car and one mesh lease per car this frame
        if (sources.size() > 2 || SEEN.size() >= LEASES.length) {
            fail(new IllegalStateException("Bounded cone car/beam count"));
            return;
        }

        VehicleConeMesh.Lease lease = null;
        for (VehicleConeMesh.Lease item : LEASES)
            if (!item.held()) { lease = item; break; }
        if (lease == null) {
            fail(new IllegalStateException("No free cone mesh"));
            return;
        }
        final VehicleConeMesh.Lease held = lease;
        // The token is passed to enterEmission and release by the callback, tying them to this
        // acquisition.
        long token = held.acquire();
        // Captured so the callback can detect an invalidate between queuing and drawing.
        long submittedGeneration = generation;
        SEEN.add(state.automobile);
        boolean queueAttempted = false;
        try {
            BlockStateModelSet modelSet = client.getModelManager()
                    .getBlockStateModelSet();
            Vec3 origin = new Vec3(state.x, state.y, state.z);
            if (state.passengerOffset != null)
                origin = origin.add(state.passengerOffset);
            // The origin, including any passenger offset, is handed to append with the vertices.
            VehicleConeGeometry.V relative = v(origin);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            CollisionContext context = CollisionContext.of(state.automobile);
            int at = 0;
            int localUnknown = 0;
            long localVisits = 0L, localBoxes = 0L, localCalls = 0L;
            for (HeadlightBeam source : sources) {
                VehicleConeGeometry.Volume volume =
                        new VehicleConeGeometry.Volume(v(source.origin()),
                        v(source.forward()), v(source.right()), v(source.up()),
                        source.range(), source.horizontalTangent(),
                        source.verticalTangent());
                VehicleConeGeometry.Box bound = volume.bounds;
                // Each axis is widened by one cell on both sides, so bounds 3.2 to 5.7 on x scan
                // cells 2 through 6.
                int x0 = (int) Math.floor(bound.x0()) - 1;
                int x1 = (int) Math.floor(bound.x1()) + 1;
                int y0 = (int) Math.floor(bound.y0()) - 1;
                int y1 = (int) Math.floor(bound.y1()) + 1;
                int z0 = (int) Math.floor(bound.z0()) - 1;
                int z1 = (int) Math.floor(bound.z1()) + 1;
                // The long product avoids int overflow; 20x20x20 = 8000 cells passes, 21x21x21 =
                // 9261 throws and is caught below as a failure.
                if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1)
                        > 8192L)
                    throw new IllegalStateException("Bounded cone cells");
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            pos.set(x, y, z);
                            localVisits++;
                            // Unloaded cells are reported to the volume as a whole unit cube
                            // without reading block state.
                            if (!world.isLoaded(pos)) {
                                volume.unknown(new VehicleConeGeometry.Box(x, y, z,
                                        x + 1, y + 1, z + 1));
                                localUnknown++;
                            } else {
                                BlockState stateAt = world.getBlockState(pos);
                                VoxelShape collision = stateAt.getCollisionShape(
                                        world, pos, context);
                                localCalls++;
                                if (!collision.isEmpty()) {
                                    // VISITOR is a single shared instance, so begin and end
                                    // bracket each shape and its counts are read right after.
                                    VISITOR.begin(volume, x, y, z);
                                    try {
                                        collision.forAllBoxes(VISITOR);
                                    } finally { VISITOR.end(); }
                                    localBoxes += VISITOR.boxes;
                                    localUnknown += VISITOR.unknown;
                                }
                            }
                        }
                    }
                }
                // append returns the next free offset, so both beams are packed one after another
                // into the same array.
                at = VehicleConeMesh.append(volume, relative.x(), relative.y(),
                        relative.z(), held.mesh, at);
            }
            final int used = at;
            visits += localVisits;
            boxes += localBoxes;
            shapeCalls += localCalls;
            unknown += localUnknown;
            beams += sources.size();
            RenderType type = RenderTypes.ENTITY_TRANSLUCENT_EMISSIVE
                    .apply(WHITE, false);
            // Runs later, when the collector flushes, and rechecks that the world, model set and
            // generation still match the ones seen at submission.
            SubmitNodeCollector.CustomGeometryRenderer callback = (transform, buffer) -> {
                try {
                    held.enterEmission(token);
                    try {
                        // Stale state draws nothing, but the inner finally still releases the
                        // lease.
                        if (failure != null || generation != submittedGeneration ||
                                client.level != world ||
                                (client.getModelManager().getBlockStateModelSet()
                                != modelSet)) return;
                        if (ComplementaryTemporalProjection.isShadowPass())
                            throw new IllegalStateException(
                                    "Cone queued into shadow pass");
                        Matrix4f matrix = transform.pose();
                        float[] mesh = held.mesh;
                        // Each vertex takes seven floats: position, alpha, then normal. An alpha
                        // of 0.5 gives round(127.5) = 128, clamped to 0..255.
                        for (int i = 0; i < used; i += 7) {
                            int alpha = Math.max(0, Math.min(255,
                                    Math.round(mesh[i + 3] * 255.0F)));
                            // Every vertex uses the same warm colour, the centre of the white
                            // texture, no overlay and full-bright packed light.
                            buffer.addVertex(matrix, mesh[i], mesh[i + 1], mesh[i + 2])
                                    .setColor(255, 247, 224, alpha)
                                    .setUv(0.5F, 0.5F)
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(15728880)
                                    .setNormal(transform, mesh[i + 4],
                                            mesh[i + 5], mesh[i + 6]);
                        }
                        // Counted only after a complete draw, so skipped or failed callbacks leave
                        // these unchanged.
                        emitted++;
                        vertices += used / 7;
                    } finally { held.release(token); }
                } catch (Throwable callbackFailure) { fail(callbackFailure); }
            };
            // Counted before submitting, so queued can exceed emitted when callbacks skip drawing.
            queued++;
            queueAttempted = true;
            collector.submitCustomGeometry(pose, type, callback);
        } catch (Throwable problem) {
            // Once submitCustomGeometry has been called, the callback owns the release; before
            // that, the lease is freed here. The car stays in SEEN, so it is not retried this
            // frame.
            if (!queueAttempted && held.held()) held.release(token);
            fail(problem);
        }
    }

    /**
     * Private constructor; the class is used only through its static members.
     */
    private VehicleConeRenderer() {}
}
