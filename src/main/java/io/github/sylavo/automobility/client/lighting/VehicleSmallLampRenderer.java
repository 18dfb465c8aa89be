/*
 * Lights nearby block surfaces with colored spill from each car's small lamps: front, rear,
 * turn-signal, brake and reverse faces. A car is drawn only if selectCars, which runs at most once
 * per tick for a given level, model set and quality, picked it through the shared scheduler. For
 * each picked car, collect scans candidate block cells, splits the visible model quads into
 * patches and casts rays to find which lamps can see each patch vertex. The patches are cached per
 * car for one tick and quality. Each frame they are recolored with the current fade and batched by
 * atlas. Static counters share one per-tick work ceiling across all cars and keep diagnostic
 * snapshots.
 */
package io.github.sylavo.automobility.client.lighting;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.render.AutomobileEntityRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Every member is static, so all rendered cars share the same caches, selection, quotas and
 * per-tick counters.
 */
public final class VehicleSmallLampRenderer {
    /**
     * Each patch vertex is pushed this far along the surface normal, so the overlay sits just in
     * front of the block face instead of exactly on it.
     */
    private static final double SURFACE_OFFSET = 0.0015;
    /**
     * One 8-bit color step. A light weaker than this at a point gets no ray test, and a patch
     * whose brightest vertex is below it is not drawn.
     */
    private static final float MIN_INTENSITY = 1.0F / 255.0F;
    /**
     * Cached once. The array index of each direction is also its bit position in the face mask
     * built in collect.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Keys are held weakly, so cars that leave the world can be collected without explicit
     * removal. The map is also cleared when the level or model set changes and pruned to the
     * selected cars.
     */
    private static final Map<AutomobileEntity, SurfaceCache> CACHES =
            new WeakHashMap<>();
    /**
     * Entity ids picked by the most recent selectCars run. It is cleared and refilled on each new
     * tick, level, model set or quality.
     */
    private static final Set<Integer> SELECTED = new HashSet<>();
    private static final VehicleLightingPolicy.Scheduler SCHEDULER =
            new VehicleLightingPolicy.Scheduler();
    /**
     * Per-car work budgets from VehicleLightingPolicy.smallQuotas, rebuilt together with SELECTED.
     */
    private static final Map<Integer, VehicleSmallLampLighting.Budget> QUOTAS = new HashMap<>();
    /**
     * Insertion order serves as recency order, because remember reinserts each updated entry at
     * the end.
     */
    private static final LinkedHashMap<Integer, Snapshot> SNAPSHOTS = new LinkedHashMap<>();
    /**
     * Subdivided quad geometry shared by all cars. On put, each entry is weighted by one plus its
     * patch count.
     */
    private static final HeadlightGeometryCache<GeometryKey, QuadGeometry> GEOMETRY =
            new HeadlightGeometryCache<>(1024, 10240);
    /**
     * Together with the next three fields, this forms the key of the last selection; selectCars
     * returns early when all four still match.
     */
    private static WeakReference<ClientLevel> selectedLevel = new WeakReference<>(null);
    private static Object selectedModels;
    private static VehicleLightQuality selectedQuality;
    private static long selectedTick = Long.MIN_VALUE;
    /**
     * Work summed over every car collected in the current tick, so later cars only get what is
     * left of the global ceilings.
     */
    private static final GlobalWork GLOBAL = new GlobalWork();

    private VehicleSmallLampRenderer() {
    }

    /**
     * Returns null for a car that is not among the 16 most recently remembered.
     */
    public static VehicleSmallLampRenderer.Snapshot snapshot(int entityId) {
        return SNAPSHOTS.get(entityId);
    }

    /**
     * Copies the counters at the time of the call; the copy is not updated later.
     */
    public static VehicleSmallLampRenderer.GlobalSnapshot globalSnapshot() {
        return new VehicleSmallLampRenderer.GlobalSnapshot(
                GLOBAL.tick,
                GLOBAL.candidateVisits,
                GLOBAL.blocks,
                GLOBAL.modelQuads,
                GLOBAL.testedPatches,
                GLOBAL.patches,
                GLOBAL.rays
        );
    }

    public static VehicleSmallLampLighting.Budget budget(VehicleLightQuality quality) {
        return VehicleSmallLampLighting.budget(quality);
    }

    /**
     * True only when the current spill quality allows at least one car, the frame is not empty and
     * some small lamp face is enabled.
     */
    public static boolean hasPotentialLight(AutomobileEntity car) {
        return budget(VehicleLightingView.spillQuality(Minecraft.getInstance())).maxCars() > 0
                && !car.getFrame().isEmpty()
                && hasLayoutPotential(car, VehicleLampSnapshot.capture(car));
    }

    /**
     * Shared by the public gate, submit and car selection, so all three agree on which cars could
     * cast light at all.
     */
    private static boolean hasLayoutPotential(AutomobileEntity car, VehicleLampSnapshot lamps) {
        if (car.getFrame().isEmpty() || !lamps.hasPotentialSmallLight()) {
            return false;
        }
        VehicleHeadlightLayout primary = VehicleHeadlightLayout.forFrame(car.getFrame());
        VehicleMarkerLightLayout markers = VehicleMarkerLightLayout.forFrame(car.getFrame());
        // A frame without headlight faces uses its front marker faces as the front lamps instead.
        List<VehicleHeadlightLayout.LampFace> front =
                primary.faces().isEmpty() ? markers.frontFaces() : primary.faces();
        // The popup pose is sampled only for cars with an opening hood. The partial-tick flag
        // passed in is false while the tick rate manager has frozen the entity.
        Mx5VisualPose popup = car.hasOpeningHood()
                ? car.getMx5VisualPose(Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(!car.level().tickRateManager().isEntityFrozen(car)))
                : null;
        return VehicleSmallLampLighting.hasEnabledFaces(
                front,
                markers.rearFaces(),
                VehicleTurnSignalLayout.forFrame(car.getFrame()),
                VehicleReverseLightLayout.forFrame(car.getFrame()).rearFaces(),
                lamps,
                popup
        );
    }

    /**
     * Widens the headlight culling box so the car is not culled while its small-lamp spill is
     * still on screen. The box is returned unchanged when quality allows no cars or no small lamp
     * can be lit.
     */
    public static AABB cullingBounds(AutomobileEntity car, float tickDelta, AABB headlightBounds) {
        VehicleLightQuality quality = VehicleLightingView.spillQuality(Minecraft.getInstance());
        if (budget(quality).maxCars() == 0 || car.getFrame().isEmpty()) {
            return headlightBounds;
        }
        VehicleLampSnapshot lamps = VehicleLampSnapshot.capture(car);
        if (!lamps.hasPotentialSmallLight()) {
            return headlightBounds;
        }
        AutomobileEntityRenderer.State state =
                AutomobileEntityRenderer.headlightCullingState(car, tickDelta);
        // Without a render state the exact light positions are unknown, so the car box is padded
        // by the light radius plus 4 blocks instead.
        if (state == null) {
            return headlightBounds.minmax(
                    car.getBoundingBox().inflate(budget(quality).radius() + 4.0)
            );
        }
        return VehicleSmallLampLighting.enclose(
                headlightBounds,
                sources(state, lamps, quality)
        );
    }

    /**
     * Builds the world-space light sources from the frame's lamp layouts, using the same chassis
     * transform as the render state. Returns an empty list when there is no car or frame, or when
     * quality allows no cars.
     */
    public static List<VehicleSmallLampLighting.Light> sources(
            AutomobileEntityRenderer.State state,
            VehicleLampSnapshot lamps,
            VehicleLightQuality quality
    ) {
        AutomobileEntity car = state.automobile;
        if (car == null || car.getFrame().isEmpty() || budget(quality).maxCars() == 0) {
            return List.of();
        }
        VehicleHeadlightLayout primary =
                VehicleHeadlightLayout.forFrame(car.getFrame());
        VehicleMarkerLightLayout markers =
                VehicleMarkerLightLayout.forFrame(car.getFrame());
        VehicleTurnSignalLayout signals =
                VehicleTurnSignalLayout.forFrame(car.getFrame());
        VehicleReverseLightLayout reverse =
                VehicleReverseLightLayout.forFrame(car.getFrame());
        List<VehicleHeadlightLayout.LampFace> front =
                primary.faces().isEmpty() ? markers.frontFaces() : primary.faces();
        // Suspension bounce is scaled down to a small vertical offset for the lamp positions.
        float bounce = car.getSuspensionBounce(state.tickDelta) * 0.048F;
        // The idle shake only applies while the engine runs. Its amplitude is 1/156, about 0.0064
        // blocks; for example, at time plus delta 0 the cosine is 1 and the offset is the full
        // 0.0064.
        float engineShake = car.engineRunning()
                ? (float) (Math.cos((car.getTime() + state.tickDelta) * 2.7) / 156.0)
                : 0.0F;
        Matrix4f chassis = HeadlightLampGeometry.chassis(
                state.verticalOffset,
                state.angularRotation,
                state.yaw,
                car.getWheels().model().radius(),
                bounce,
                engineShake
        );
        // Lamp positions are placed relative to the rendered entity origin, including any
        // passenger offset, so that they match the drawn body.
        Vec3 origin = renderOrigin(state);
        return VehicleSmallLampLighting.sources(
                front,
                markers.rearFaces(),
                signals,
                reverse.rearFaces(),
                chassis,
                origin,
                lamps,
                budget(quality).radius(),
                car.hasOpeningHood() ? state.mx5VisualPose : null
        );
    }

    /**
     * Per-frame entry for one car. It gates on quality, lamp state and camera distance, ensures
     * this tick's selection exists, reuses or rebuilds the car's surface patches, then submits
     * fade-weighted colored patches and records a diagnostic snapshot.
     */
    public static void submit(
            AutomobileEntityRenderer.State state,
            PoseStack pose,
            SubmitNodeCollector submitter,
            VehicleLampSnapshot lamps
    ) {
        AutomobileEntity car = state.automobile;
        if (car == null || state.isInvisible || car.getFrame().isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        VehicleLightQuality quality = VehicleLightingView.spillQuality(client);
        long tick = level == null ? Long.MIN_VALUE : level.getGameTime();
        VehicleSmallLampLighting.Budget budget = budget(quality);
        // The camera distance is compared squared against the squared limit. Every early exit but
        // the shadow pass records an empty snapshot, so diagnostics show the car as skipped rather
        // than keeping stale numbers.
        if (level == null || budget(quality).maxCars() == 0 || !lamps.hasPotentialSmallLight()
                || !hasLayoutPotential(car, lamps)
                || state.distanceToCameraSq > budget.maxCameraDistance() * budget.maxCameraDistance()) {
            remember(empty(quality, tick, car.getId(), lamps));
            return;
        }
        // During a shadow pass nothing is drawn or recorded, and the previous snapshot stays as it
        // was.
        if (ComplementaryTemporalProjection.isShadowPass()) {
            return;
        }
        // This must run before SELECTED is read. Its early-return check makes it cheap for every
        // car after the first in a tick.
        selectCars(client, level, quality);
        if (!SELECTED.contains(car.getId())) {
            remember(empty(quality, tick, car.getId(), lamps));
            return;
        }
        // The fade comes from the scheduler's contribution weight at the presentation time, which
        // lets cars fade in and out of the selection. A car with no contribution gets 0 and is
        // treated as unlit.
        VehicleLightingPolicy.Contribution contribution = SCHEDULER.contribution(car.getId());
        float fade = contribution == null
                ? 0.0F
                : contribution.weight(VehicleLightingView.presentationTime(client));
        if (fade <= 0.0F) {
            remember(empty(quality, tick, car.getId(), lamps));
            return;
        }
        List<VehicleSmallLampLighting.Light> sources = sources(state, lamps, quality);
        if (sources.isEmpty()) {
            remember(empty(quality, tick, car.getId(), lamps));
            return;
        }
        SurfaceCache cached = CACHES.get(car);
        // Surfaces are rebuilt at most once per tick and quality for each car. Other frames in the
        // same tick reuse the patches and only recolor them, because the sources and the fade
        // change every frame.
        if (cached == null || cached.tick != tick || cached.quality != quality) {
            // begin resets the global counters only on a new tick, so remaining clips this car's
            // quota by what earlier cars used in the same tick.
            GLOBAL.begin(level, tick);
            cached = collect(
                    client,
                    level,
                    car,
                    sources,
                    tick,
                    lamps,
                    quality,
                    GLOBAL.remaining(QUOTAS.get(car.getId()), quality)
            );
            GLOBAL.add(cached);
            CACHES.put(car, cached);
        }
        Map<Identifier, List<DrawPatch>> batches = new HashMap<>();
        int drawn = 0;
        // Each vertex color is scaled by the fade. For example, intensity 0.5 with fade 0.005
        // gives 0.0025, which is below MIN_INTENSITY on all four vertices, so the patch is
        // dropped.
        for (SurfacePatch patch : cached.patches) {
            VehicleSmallLampLighting.Color[] colors = new VehicleSmallLampLighting.Color[4];
            float strongest = 0.0F;
            for (int vertex = 0; vertex < 4; vertex++) {
                colors[vertex] = VehicleSmallLampLighting.color(
                        sources,
                        patch.vertices[vertex],
                        patch.normal,
                        patch.visibleSources[vertex]
                );
                VehicleSmallLampLighting.Color color = colors[vertex];
                colors[vertex] = new VehicleSmallLampLighting.Color(
                        color.rgb(),
                        color.intensity() * fade
                );
                strongest = Math.max(strongest, colors[vertex].intensity());
            }
            if (strongest < MIN_INTENSITY) {
                continue;
            }
            // Patches are grouped by texture atlas, because each render type is tied to one
            // texture.
            batches.computeIfAbsent(patch.atlas, ignored -> new ArrayList<>())
                    .add(new DrawPatch(patch, colors));
            drawn++;
        }
        Vec3 origin = renderOrigin(state);
        for (Map.Entry<Identifier, List<DrawPatch>> entry : batches.entrySet()) {
            // An immutable copy is made because the lambda runs later, when the collector emits
            // the geometry.
            List<DrawPatch> batch = List.copyOf(entry.getValue());
            submitter.submitCustomGeometry(
                    pose,
                    RenderTypes.eyes(entry.getKey()),
                    (transform, buffer) -> emit(batch, origin, transform, buffer)
            );
        }
        // Counts active lights per kind and collects their distinct colors in first-seen order,
        // for the snapshot only.
        int white = 0;
        int red = 0;
        int amber = 0;
        int brake = 0;
        int reverse = 0;
        List<Integer> colors = new ArrayList<>(4);
        for (VehicleSmallLampLighting.Light light : sources) {
            if (!light.active()) {
                continue;
            }
            switch (light.kind()) {
                case FRONT_WHITE -> white++;
                case REAR_RED -> red++;
                case SIGNAL_AMBER -> amber++;
                case BRAKE_RED -> brake++;
                case REVERSE_WHITE -> reverse++;
            }
            if (!colors.contains(light.color())) {
                colors.add(light.color());
            }
        }
        remember(new Snapshot(
                quality,
                tick,
                car.getId(),
                SELECTED.size(),
                cached.candidateVisits,
                cached.candidates,
                cached.blocks,
                cached.modelQuads,
                cached.testedPatches,
                cached.patches.size(),
                cached.rays,
                drawn,
                white,
                red,
                amber,
                lamps.signalMode(),
                lamps.signalLit(),
                colors,
                GEOMETRY.snapshot(),
                brake,
                reverse,
                lamps.brakeLit(),
                lamps.reverseLit()
        ));
    }

    /**
     * Both sources and emit use this one origin, so light positions and vertex offsets stay
     * consistent.
     */
    private static Vec3 renderOrigin(AutomobileEntityRenderer.State state) {
        Vec3 origin = new Vec3(state.x, state.y, state.z);
        return state.passengerOffset == null
                ? origin
                : origin.add(state.passengerOffset);
    }

    /**
     * All work counters are zero, but the lamp state flags are kept so diagnostics still show what
     * the car is signalling.
     */
    private static VehicleSmallLampRenderer.Snapshot empty(
            VehicleLightQuality quality,
            long tick,
            int entityId,
            VehicleLampSnapshot lamps
    ) {
        return new VehicleSmallLampRenderer.Snapshot(
                quality,
                tick,
                entityId,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                lamps.signalMode(),
                lamps.signalLit(),
                List.of(),
                GEOMETRY.snapshot(),
                0,
                0,
                lamps.brakeLit(),
                lamps.reverseLit()
        );
    }

    /**
     * Removing before putting moves an existing id to the end of the insertion order. When more
     * than 16 are held, the first entry, which is the least recently updated, is evicted.
     */
    private static void remember(VehicleSmallLampRenderer.Snapshot snapshot) {
        SNAPSHOTS.remove(snapshot.entityId());
        SNAPSHOTS.put(snapshot.entityId(), snapshot);
        if (SNAPSHOTS.size() > 16) {
            SNAPSHOTS.remove(SNAPSHOTS.keySet().iterator().next());
        }
    }

    /**
     * Picks which cars get small-lamp lighting this tick and assigns each one a work quota. It
     * runs at most once per matching level, model set, quality and tick.
     */
    private static void selectCars(
            Minecraft client,
            ClientLevel level,
            VehicleLightQuality quality
    ) {
        long tick = level.getGameTime();
        Object models = client.getModelManager().getBlockStateModelSet();
        // The geometry cache is told the current level and model set before the early return, so
        // it can notice a switch on every call.
        GEOMETRY.selectGeneration(level, models);
        if (selectedLevel.get() == level
                && selectedModels == models
                && selectedQuality == quality
                && selectedTick == tick) {
            return;
        }
        // Detects a model reload within the same tick and level.
        boolean reloadedWithinTick = selectedLevel.get() == level
                && selectedTick == tick
                && selectedModels != models;
        // A new level or model set makes the cached patches, snapshots and scheduler history
        // invalid, so all three are discarded.
        if (selectedLevel.get() != level || selectedModels != models) {
            CACHES.clear();
            SNAPSHOTS.clear();
            SCHEDULER.reset();
        }
        selectedLevel = new WeakReference<>(level);
        selectedModels = models;
        selectedQuality = quality;
        selectedTick = tick;
        SELECTED.clear();
        QUOTAS.clear();
        // After a same-tick model reload, the selection stays empty until the next tick.
        if (reloadedWithinTick) {
            return;
        }
        VehicleLightingView view = VehicleLightingView.capture(client);
        if (view == null) {
            return;
        }
        Entity camera = client.getCameraEntity();
        Entity ownCar = camera == null ? null : camera.getRootVehicle();
        VehicleSmallLampLighting.Budget budget = budget(quality);
        // The capacity is 33 because the list holds up to 32 entries plus the one just added
        // before the trim.
        List<VehicleLightingPolicy.Candidate> candidates = new ArrayList<>(33);
        // Cars the scheduler already has a contribution for sort first, then higher scores, then a
        // stable order. This keeps cars that are already lit from being displaced by new ones with
        // similar scores.
        Comparator<VehicleLightingPolicy.Candidate> order = Comparator
                .comparingInt((VehicleLightingPolicy.Candidate candidate) ->
                        SCHEDULER.contribution(candidate.id()) == null ? 1 : 0)
                .thenComparing(
                        Comparator.comparingDouble(VehicleLightingPolicy.Candidate::score)
                                .reversed()
                )
                .thenComparing(VehicleLightingPolicy.stableSourceOrder());
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof AutomobileEntity car)
                    || car.isInvisible()
                    || car.getFrame().isEmpty()) {
                continue;
            }
            VehicleLampSnapshot lamps = VehicleLampSnapshot.capture(car);
            if (!hasLayoutPotential(car, lamps)
                    || car.distanceToSqr(view.position())
                    > budget.maxCameraDistance() * budget.maxCameraDistance()) {
                continue;
            }
            // The token combines the model id, light mode, signal mode and the brake and reverse
            // flags. Any change in lamp state therefore gives the scheduler a different source key
            // for the same car.
            int token = 31 * car.getFrame().model().modelId().hashCode()
                    + lamps.lightMode().id();
            token = 31 * token + lamps.signalMode().id();
            token = 31 * token + (lamps.brakeLit() ? 1 : 0)
                    + (lamps.reverseLit() ? 2 : 0);
            VehicleLightingPolicy.SourceKey source =
                    new VehicleLightingPolicy.SourceKey(car.getUUID(), token);
            // Every eligible car in range is reported to the scheduler, even one scored 0 below.
            SCHEDULER.observeLive(tick, car.getId(), source);
            // The area scored against the view is the car box padded by the light radius plus 8
            // blocks.
            AABB bounds = car.getBoundingBox().inflate(budget.radius() + 8.0);
            double score = view.score(bounds);
            if (score <= 0.0) {
                continue;
            }
            candidates.add(new VehicleLightingPolicy.Candidate(
                    car.getId(),
                    score * (car == ownCar ? 1.5 : 1.0),
                    1,
                    source
            ));
            // Sorting after each add and dropping index 32 keeps only the 32 best candidates while
            // scanning.
            candidates.sort(order);
            if (candidates.size() > 32) {
                candidates.remove(32);
            }
        }
        // The scheduler decides which candidates contribute, limited by the quality's car count
        // and the small active limit.
        int activeLimit = VehicleLightingPolicy.smallActiveLimit(quality);
        List<VehicleLightingPolicy.Contribution> plan = SCHEDULER.update(
                tick,
                budget.maxCars(),
                activeLimit,
                activeLimit,
                candidates
        );
        Map<Integer, VehicleSmallLampLighting.Budget> quotas =
                VehicleLightingPolicy.smallQuotas(budget, plan, tick + 0.5);
        for (VehicleLightingPolicy.Contribution item : plan) {
            SELECTED.add(item.id());
            QUOTAS.put(item.id(), quotas.get(item.id()));
        }
        // Cached surfaces of cars that were not selected are dropped.
        CACHES.keySet().removeIf(car -> !SELECTED.contains(car.getId()));
    }

    /**
     * Scans candidate cells around the lights, within the given budget, and builds patches that at
     * least one light can see. Hitting any limit ends the whole scan, and the partial result is
     * still returned.
     */
    private static SurfaceCache collect(
            Minecraft client,
            ClientLevel level,
            AutomobileEntity car,
            List<VehicleSmallLampLighting.Light> sources,
            long tick,
            VehicleLampSnapshot lamps,
            VehicleLightQuality quality,
            VehicleSmallLampLighting.Budget budget
    ) {
        VehicleSmallLampLighting.CandidateSet candidates =
                VehicleSmallLampLighting.candidates(sources, budget);
        // The parts list is reused for each block.
        List<SurfacePatch> patches = new ArrayList<>(budget.maxPatches());
        List<BlockStateModelPart> parts = new ArrayList<>();
        // One random source is reseeded per block with the block state's positional seed, so that
        // the model parts collected match that position's variant.
        RandomSource random = RandomSource.create();
        HeadlightVisibilityCache visibility = new HeadlightVisibilityCache(level, car);
        Work work = new Work(budget, visibility, lamps);
        // The label lets a budget check inside the quad and patch loops stop the whole scan at
        // once.
        scan:
        for (BlockPos position : candidates.cells()) {
            if (!level.isLoaded(position)) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            // Air and blocks holding any fluid are skipped.
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }
            // The block limit is checked only after filtering, so skipped air and fluid cells do
            // not use it up.
            if (work.blocks >= budget.maxBlocks()) {
                break;
            }
            work.blocks++;
            int faceMask = 0;
            // A face bit is set when the neighbor is unloaded or the face would render. With DOWN,
            // UP, NORTH, SOUTH, WEST, EAST order, a solid block above leaves bit 1 clear and the
            // UP quads are skipped.
            for (int face = 0; face < DIRECTIONS.length; face++) {
                Direction direction = DIRECTIONS[face];
                BlockPos neighbor = position.relative(direction);
                if (!level.isLoaded(neighbor)
                        || Block.shouldRenderFace(state, level.getBlockState(neighbor), direction)) {
                    faceMask |= 1 << face;
                }
            }
            parts.clear();
            long seed = state.getSeed(position);
            random.setSeed(seed);
            client.getModelManager().getBlockStateModelSet()
                    .get(state)
                    .collectParts(random, parts);
            for (BlockStateModelPart part : parts) {
                // Face -1 stands for the model's unculled quads, which are fetched with a null
                // direction and never masked out.
                for (int face = -1; face < 6; face++) {
                    if (face >= 0 && (faceMask & 1 << face) == 0) {
                        continue;
                    }
                    for (BakedQuad quad : part.getQuads(face < 0 ? null : DIRECTIONS[face])) {
                        // Quads are counted before the translucency check, so translucent quads
                        // still use up the quad budget.
                        if (work.modelQuads >= budget.maxModelQuads()) {
                            break scan;
                        }
                        work.modelQuads++;
                        if (quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) {
                            continue;
                        }
                        // The subdivision count comes from the budget, the sources and this
                        // position, so the same quad can yield different patch sets.
                        QuadGeometry geometry = geometry(
                                state,
                                seed,
                                VehicleSmallLampLighting.divisions(budget, sources, position),
                                quad
                        );
                        // Degenerate quads get no usable normal and are skipped.
                        if (geometry.normal.lengthSqr() < 0.5) {
                            continue;
                        }
                        // Untinted quads keep white. Tinted quads take their color from the
                        // block's tint source at this position, when one exists.
                        int tint = 0xFFFFFF;
                        if (quad.materialInfo().isTinted()) {
                            BlockTintSource tintSource = client.getBlockColors().getTintSource(
                                    state,
                                    quad.materialInfo().tintIndex()
                            );
                            if (tintSource != null) {
                                tint = tintSource.colorInWorld(state, level, position);
                            }
                        }
                        for (HeadlightPatchGeometry local : geometry.patches) {
                            // Scanning stops when any limit is reached. The ray limit is checked
                            // here only without shared visibility, because the shared sampler
                            // enforces its own limit.
                            if (work.testedPatches >= budget.maxTestedPatches()
                                    || patches.size() >= budget.maxPatches()
                                    || (work.sharedVisibility == null
                                    && work.rays >= budget.maxRays())) {
                                break scan;
                            }
                            work.testedPatches++;
                            SurfacePatch patch = patch(
                                    visibility,
                                    sources,
                                    position,
                                    quad,
                                    geometry.normal,
                                    tint,
                                    local,
                                    work
                            );
                            // A null patch means no light saw any of its vertices.
                            if (patch != null) {
                                patches.add(patch);
                            }
                        }
                    }
                }
            }
        }
        return new SurfaceCache(
                tick,
                quality,
                lamps.lightMode(),
                lamps.signalMode(),
                candidates.visitedCells(),
                candidates.cells().size(),
                work.blocks,
                work.modelQuads,
                work.testedPatches,
                work.rays,
                List.copyOf(patches)
        );
    }

    /**
     * Returns a quad's normal and its grid of divisions by divisions patches, cached by identity
     * of block state and quad together with the seed and division count.
     */
    private static QuadGeometry geometry(
            BlockState state,
            long seed,
            int divisions,
            BakedQuad quad
    ) {
        GeometryKey key = new GeometryKey(state, seed, divisions, quad);
        QuadGeometry cached = GEOMETRY.get(key);
        if (cached != null) {
            return cached;
        }
        // The normal is the cross product of the edges from vertex 0 to vertex 1 and from vertex 0
        // to vertex 3. It is flipped if it points against the quad's face direction.
        Vec3 normal = new Vec3(quad.position1())
                .subtract(new Vec3(quad.position0()))
                .cross(new Vec3(quad.position3()).subtract(new Vec3(quad.position0())))
                .normalize();
        if (normal.dot(new Vec3(quad.direction().getUnitVec3f())) < 0.0) {
            normal = normal.reverse();
        }
        List<HeadlightPatchGeometry> patches = new ArrayList<>(divisions * divisions);
        // When the normal's squared length is below 0.5, no patches are made. The empty result is
        // still cached, so collect can cheaply skip the quad again.
        if (normal.lengthSqr() >= 0.5) {
            for (int row = 0; row < divisions; row++) {
                for (int column = 0; column < divisions; column++) {
                    patches.add(HeadlightPatchGeometry.create(
                            quad.position0(),
                            quad.position1(),
                            quad.position2(),
                            quad.position3(),
                            column,
                            row,
                            divisions
                    ));
                }
            }
        }
        cached = new QuadGeometry(normal, List.copyOf(patches));
        // The cache weight is one plus the patch count; for example, 3 divisions gives 9 patches
        // and a weight of 10.
        GEOMETRY.put(key, cached, 1 + patches.size());
        return cached;
    }

    /**
     * Builds one patch in world coordinates and finds, for each vertex, which lights reach it. The
     * result is a bitmask where bit i stands for sources.get(i).
     */
    private static SurfacePatch patch(
            HeadlightVisibilityCache visibility,
            List<VehicleSmallLampLighting.Light> sources,
            BlockPos position,
            BakedQuad quad,
            Vec3 normal,
            int tint,
            HeadlightPatchGeometry geometry,
            Work work
    ) {
        Vec3[] vertices = new Vec3[4];
        int[] visible = new int[4];
        int visibleAny = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            Vec3 point = new Vec3(
                    geometry.x(vertex) + position.getX() + normal.x * SURFACE_OFFSET,
                    geometry.y(vertex) + position.getY() + normal.y * SURFACE_OFFSET,
                    geometry.z(vertex) + position.getZ() + normal.z * SURFACE_OFFSET
            );
            vertices[vertex] = point;
        }
        // The shared sampler returns per-vertex masks, or null to reject the patch. Its running
        // ray total replaces the work counter instead of being added to it.
        if (work.sharedVisibility != null) {
            visible = work.sharedVisibility.sample(sources, vertices, normal);
            work.rays = work.sharedVisibility.rays();
            if (visible == null) {
                return null;
            }
            for (int mask : visible) {
                visibleAny |= mask;
            }
        } else {
            for (int vertex = 0; vertex < 4; vertex++) {
                Vec3 point = vertices[vertex];
                for (int i = 0; i < sources.size(); i++) {
                    VehicleSmallLampLighting.Light light = sources.get(i);
                    // A light is tested only if it faces the surface. For example, on a floor with
                    // normal (0,1,0) and a lamp one block above the point, point minus origin is
                    // (0,-1,0) and the dot product is -1, so the ray is cast.
                    if (!light.enabled()
                            || light.potentialIntensity(point) < MIN_INTENSITY
                            || point.subtract(light.origin()).dot(normal) >= 0.0) {
                        continue;
                    }
                    // Once the ray budget is spent, each remaining vertex and light is skipped
                    // without a ray test.
                    if (work.rays >= work.budget.maxRays()) {
                        break;
                    }
                    work.rays++;
                    if (VehicleSmallLampLighting.unobstructed(
                            visibility,
                            light.origin(),
                            point
                    )) {
                        visible[vertex] |= 1 << i;
                        visibleAny |= 1 << i;
                    }
                }
            }
        }
        if (visibleAny == 0) {
            return null;
        }
        // When the patch geometry carries no UVs, they are derived from the quad's four packed
        // UVs.
        HeadlightPatchGeometry.Uv uv = geometry.uv();
        if (uv == null) {
            uv = geometry.uv(
                    UVPair.unpackU(quad.packedUV(0)),
                    UVPair.unpackV(quad.packedUV(0)),
                    UVPair.unpackU(quad.packedUV(1)),
                    UVPair.unpackV(quad.packedUV(1)),
                    UVPair.unpackU(quad.packedUV(2)),
                    UVPair.unpackV(quad.packedUV(2)),
                    UVPair.unpackU(quad.packedUV(3)),
                    UVPair.unpackV(quad.packedUV(3))
            );
        }
        return new SurfacePatch(
                quad.materialInfo().sprite().atlasLocation(),
                vertices,
                uv.u(),
                uv.v(),
                normal,
                tint,
                visible
        );
    }

    /**
     * Called by the collector when it emits the deferred geometry. Positions are written relative
     * to the render origin, because the pose is relative to the entity.
     */
    private static void emit(
            List<DrawPatch> patches,
            Vec3 origin,
            PoseStack.Pose pose,
            VertexConsumer buffer
    ) {
        // The pose passes through view layering and then temporal projection before any vertex is
        // written.
        Matrix4f viewPose = ComplementaryTemporalProjection.apply(
                HeadlightViewLayering.apply(pose.pose())
        );
        for (DrawPatch draw : patches) {
            SurfacePatch patch = draw.patch;
            for (int vertex = 0; vertex < 4; vertex++) {
                VehicleSmallLampLighting.Color color = draw.colors[vertex];
                int rgb = color.rgb();
                // The lamp color is multiplied by the block tint per channel. For example, lamp
                // 0xFFAA00 on tint 0x80FF80 gives red 255*128/255 = 128, green 170 and blue 0.
                int red = (rgb >> 16 & 0xFF) * (patch.tint >> 16 & 0xFF) / 255;
                int green = (rgb >> 8 & 0xFF) * (patch.tint >> 8 & 0xFF) / 255;
                int blue = (rgb & 0xFF) * (patch.tint & 0xFF) / 255;
                // Alpha is the intensity scaled to 0-255 and capped at 76. An intensity of 0.5
                // maps to 127 and is clamped to 76.
                int alpha = Math.min(76, Math.max(0, (int) (color.intensity() * 255.0F)));
                Vec3 point = patch.vertices[vertex];
                buffer.addVertex(
                                viewPose,
                                (float) (point.x - origin.x),
                                (float) (point.y - origin.y),
                                (float) (point.z - origin.z)
                        )
                        .setColor(red, green, blue, alpha)
                        .setUv(patch.u[vertex], patch.v[vertex])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0x00F000F0)
                        .setNormal(
                                pose,
                                (float) patch.normal.x,
                                (float) patch.normal.y,
                                (float) patch.normal.z
                        );
            }
        }
    }

    /**
     * Work totals summed over every car collected in the tracked tick.
     */
    public record GlobalSnapshot(
            long tick,
            int candidateVisits,
            int blocks,
            int modelQuads,
            int testedPatches,
            int patches,
            int rays
    ) {
    }

    /**
     * Per-car diagnostics from the last submit: selection size, scan work, drawn patch count and
     * active lamp counts and colors.
     */
    public record Snapshot(
            VehicleLightQuality quality,
            long tick,
            int entityId,
            int selectedCars,
            int candidateVisits,
            int candidates,
            int blocks,
            int modelQuads,
            int testedPatches,
            int patches,
            int rays,
            int drawnPatches,
            int activeWhite,
            int activeRed,
            int activeAmber,
            VehicleSignalMode signalMode,
            boolean signalLit,
            List<Integer> activeColors,
            HeadlightGeometryCache.Snapshot geometryCache,
            int activeBrakeRed,
            int activeReverseWhite,
            boolean brakeLit,
            boolean reverseLit
    ) {
        public Snapshot {
            // The color list is stored as an immutable copy.
            activeColors = List.copyOf(activeColors);
        }
    }

    /**
     * Counters for a single collect call, checked against that car's clipped budget.
     */
    private static final class Work {
        private final VehicleSmallLampLighting.Budget budget;
        private final VehicleSmallLampVisibility sharedVisibility;
        private int blocks;
        private int modelQuads;
        private int testedPatches;
        private int rays;

        private Work(
                VehicleSmallLampLighting.Budget budget,
                HeadlightVisibilityCache visibility,
                VehicleLampSnapshot lamps
        ) {
            this.budget = budget;
            // Shared visibility is used unless divisions are 2 or fewer and neither brake nor
            // reverse lights are lit. Without it, patch casts one ray per vertex and light and
            // counts them here.
            this.sharedVisibility = budget.divisions() <= 2
                    && !lamps.brakeLit()
                    && !lamps.reverseLit()
                    ? null
                    : new VehicleSmallLampVisibility(
                    budget.maxRays(),
                    (origin, point) -> VehicleSmallLampLighting.unobstructed(
                            visibility,
                            origin,
                            point
                    )
            );
        }
    }

    /**
     * Per-tick totals for one level. They are reset by begin and raised by add after each car's
     * collect.
     */
    private static final class GlobalWork {
        private WeakReference<ClientLevel> level = new WeakReference<>(null);
        private long tick = Long.MIN_VALUE;
        private int candidateVisits;
        private int blocks;
        private int modelQuads;
        private int testedPatches;
        private int patches;
        private int rays;

        private void begin(ClientLevel level, long tick) {
            // Repeated calls within one tick and level keep the totals, so all cars in that tick
            // share them.
            if (this.level.get() == level && this.tick == tick) {
                return;
            }
            this.level = new WeakReference<>(level);
            this.tick = tick;
            candidateVisits = 0;
            blocks = 0;
            modelQuads = 0;
            testedPatches = 0;
            patches = 0;
            rays = 0;
        }

        /**
         * Clips each requested limit by what is left of the ceiling. Blocks, model quads and
         * tested patches use the per-car ceiling times maxCars; for example, with a ceiling of 100
         * blocks and 4 cars the total is 400, and after 350 are used a request of 120 gets 50.
         * Candidate visits, patches and rays use their global ceilings instead.
         */
        private VehicleSmallLampLighting.Budget remaining(
                VehicleSmallLampLighting.Budget requested,
                VehicleLightQuality quality
        ) {
            VehicleSmallLampLighting.Budget ceiling = budget(quality);
            int cars = ceiling.maxCars();
            return new VehicleSmallLampLighting.Budget(
                    requested.radius(),
                    requested.maxCars(),
                    Math.min(
                            requested.maxCandidateVisits(),
                            left(ceiling.maxGlobalCandidateVisits(), candidateVisits)
                    ),
                    requested.maxCandidates(),
                    Math.min(requested.maxBlocks(), left(cars * ceiling.maxBlocks(), blocks)),
                    Math.min(
                            requested.maxModelQuads(),
                            left(cars * ceiling.maxModelQuads(), modelQuads)
                    ),
                    Math.min(
                            requested.maxTestedPatches(),
                            left(cars * ceiling.maxTestedPatches(), testedPatches)
                    ),
                    Math.min(requested.maxPatches(), left(ceiling.maxGlobalPatches(), patches)),
                    Math.min(requested.maxRays(), left(ceiling.maxGlobalRays(), rays)),
                    requested.divisions(),
                    requested.maxCameraDistance()
            );
        }

        /**
         * Clamped at zero, so overspending by earlier cars never produces a negative limit.
         */
        private static int left(int ceiling, int used) {
            return Math.max(0, ceiling - used);
        }

        /**
         * The patch total counts kept patches, not tested ones.
         */
        private void add(SurfaceCache cache) {
            candidateVisits += cache.candidateVisits;
            blocks += cache.blocks;
            modelQuads += cache.modelQuads;
            testedPatches += cache.testedPatches;
            patches += cache.patches.size();
            rays += cache.rays;
        }
    }

    /**
     * One car's scan result. submit reuses it only while the tick and quality still match.
     */
    private record SurfaceCache(
            long tick,
            VehicleLightQuality quality,
            VehicleLightMode lightMode,
            VehicleSignalMode signalMode,
            int candidateVisits,
            int candidates,
            int blocks,
            int modelQuads,
            int testedPatches,
            int rays,
            List<SurfacePatch> patches
    ) {
    }

    /**
     * Vertices, UVs and visibility masks each hold one entry per corner, four in all. The
     * visibility masks index into the source list used when the patch was built.
     */
    private record SurfacePatch(
            Identifier atlas,
            Vec3[] vertices,
            float[] u,
            float[] v,
            Vec3 normal,
            int tint,
            int[] visibleSources
    ) {
    }

    /**
     * A patch together with its four fade-weighted vertex colors for the current frame.
     */
    private record DrawPatch(
            SurfacePatch patch,
            VehicleSmallLampLighting.Color[] colors
    ) {
    }

    private record QuadGeometry(
            Vec3 normal,
            List<HeadlightPatchGeometry> patches
    ) {
    }

    /**
     * Block states and quads are compared by reference, not by content. Two equal-looking quads
     * from different model instances are therefore separate cache keys.
     */
    private record GeometryKey(
            BlockState state,
            long seed,
            int divisions,
            BakedQuad quad
    ) {
        @Override
        public boolean equals(Object other) {
            return other instanceof GeometryKey key
                    && state == key.state
                    && seed == key.seed
                    && divisions == key.divisions
                    && quad == key.quad;
        }

        @Override
        public int hashCode() {
            // Uses identity hashes, matching the reference comparison in equals.
            int value = System.identityHashCode(state);
            value = 31 * value + Long.hashCode(seed);
            value = 31 * value + divisions;
            return 31 * value + System.identityHashCode(quad);
        }
    }
}
