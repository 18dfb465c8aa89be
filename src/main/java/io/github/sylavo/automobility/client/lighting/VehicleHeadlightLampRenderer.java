/*
 * Builds lamp geometry for a vehicle from its headlight, marker, turn-signal and reverse layouts
 * and a lamp-state snapshot, then draws it. The public submit captures a snapshot and calls
 * panels, which skips culled or lamp-less vehicles and builds a chassis matrix from suspension
 * bounce and engine shake. It then goes either to the per-side popup path or to the model path,
 * and both end in the core panels overload. That overload transforms each face's cached local
 * bezel and lens corners into PanelQuad records, sorted into solid and emissive lists. emit then
 * writes those lists as vertices in two separate render passes. LOCAL_FACES is static, so every
 * call shares that cache.
 */
package io.github.sylavo.automobility.client.lighting;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylavo.automobility.automobile.light.Mx5PopupGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.render.AutomobileEntityRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the vehicle lamps as the lamp's own geometry.
 * <p>
 * Each face gets an opaque bezel quad and a lens quad, which is drawn either
 * solid or emissive depending on its appearance.
 */
public final class VehicleHeadlightLampRenderer {
    /**
     * emit gives every vertex the same UV, so only one point of this texture is sampled and each
     * quad's colour comes from its vertex colour.
     */
    private static final Identifier PANEL_TEXTURE =
            Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Shared result for every early exit; its lists are immutable copies.
     */
    private static final Panels EMPTY = new Panels(List.of(), List.of());
    /**
     * The third argument makes the map access-ordered, so its first key is always the least
     * recently used one; localFace relies on this for eviction.
     */
    private static final Map<VehicleHeadlightLayout.LampFace, LocalFace> LOCAL_FACES =
            new LinkedHashMap<>(64, 0.75F, true);

    private VehicleHeadlightLampRenderer() {
    }

    /**
     * With no automobile nothing is drawn; otherwise the lamp state is read from the entity at
     * this moment.
     */
    public static void submit(AutomobileEntityRenderer.State state, PoseStack pose, SubmitNodeCollector submitter) {
        if (state.automobile == null) {
            return;
        }
        submit(state, pose, submitter, VehicleLampSnapshot.capture(state.automobile));
    }

    /** Draws the lamps for the given snapshot. */
    public static void submit(
            AutomobileEntityRenderer.State state, PoseStack pose, SubmitNodeCollector submitter,
            VehicleLampSnapshot lamps
    ) {
        // Panels are built once and captured by both lambdas. Opaque bezels and unlit lenses go to
        // the solid pass, and lit lenses go to the translucent emissive pass.
        var panels = panels(state, lamps);
        // An empty list is not submitted, so a vehicle with all lamps off and no solid quads adds
        // nothing to the emissive pass.
        if (!panels.solid().isEmpty()) {
            submitter.submitCustomGeometry(pose, RenderTypes.entitySolid(PANEL_TEXTURE),
                    (transform, buffer) -> emit(panels.solid(), transform, buffer));
        }
        if (!panels.emissive().isEmpty()) {
            submitter.submitCustomGeometry(pose, RenderTypes.entityTranslucentEmissive(PANEL_TEXTURE),
                    (transform, buffer) -> emit(panels.emissive(), transform, buffer));
        }
    }

    /** Exposes the emitted lamp quads. */
    public static Panels panels(AutomobileEntityRenderer.State state) {
        if (state.automobile == null) {
            return EMPTY;
        }
        return panels(state, VehicleLampSnapshot.capture(state.automobile));
    }

    /** Exposes the emitted quads for the given snapshot. */
    public static Panels panels(AutomobileEntityRenderer.State state, VehicleLampSnapshot lamps) {
        var automobile = state.automobile;
        // Culls invisible or frameless vehicles, and any whose squared camera distance exceeds 96
        // × 96 = 9216.
        if (automobile == null || state.isInvisible || automobile.getFrame().isEmpty()
                || state.distanceToCameraSq > 96.0 * 96.0) {
            return EMPTY;
        }

        var layout = VehicleHeadlightLayout.forFrame(automobile.getFrame());
        var markers = VehicleMarkerLightLayout.forFrame(automobile.getFrame());
        var signals = VehicleTurnSignalLayout.forFrame(automobile.getFrame());
        var reverse = VehicleReverseLightLayout.forFrame(automobile.getFrame());
        // When the headlight layout has no physical faces, the front marker faces take their
        // place, and later they show at most position lighting.
        boolean frontMarkersOnly = layout.faces().isEmpty();
        List<VehicleHeadlightLayout.LampFace> front = frontMarkersOnly ? markers.frontFaces() : layout.faces();
        // Stops early when no layout has any face, so no chassis matrix is computed for vehicles
        // without physical lamps.
        if (front.isEmpty() && markers.rearFaces().isEmpty()
                && signals.frontFaces().isEmpty() && signals.rearFaces().isEmpty()
                && reverse.rearFaces().isEmpty()) {
            return EMPTY;
        }

        // The bounce is scaled by 0.048. The shake is a cosine of ticks plus partial tick at rate
        // 2.7, with amplitude 1/156 (about 0.0064), and it is zero while the engine is off.
        float bounce = automobile.getSuspensionBounce(state.tickDelta) * 0.048F;
        float engineShake = automobile.engineRunning()
                ? (float) (Math.cos((automobile.getTime() + state.tickDelta) * 2.7) / 156.0)
                : 0.0F;
        var chassis = HeadlightLampGeometry.chassis(state.verticalOffset, state.angularRotation, state.yaw,
                automobile.getWheels().model().radius(), bounce, engineShake);
        var model = automobile.getFrame().model().modelId();
        // Popup models need a separately posed matrix for each front lamp, so they bypass the
        // shared front handling.
        if (Mx5PopupGeometry.appliesTo(model)) {
            return mx5Panels(front, markers.rearFaces(), signals, reverse.rearFaces(), chassis, lamps,
                    state.lightCoords, state.mx5VisualPose);
        }
        return modelPanels(model, front, markers.rearFaces(), markers.frontFaces(), signals,
                reverse.rearFaces(), chassis, lamps, state.lightCoords, frontMarkersOnly);
    }

    static Panels modelPanels(
            net.minecraft.resources.Identifier model,
            List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear,
            List<VehicleHeadlightLayout.LampFace> frontMarkers, VehicleTurnSignalLayout signals,
            List<VehicleHeadlightLayout.LampFace> reverse, Matrix4f chassis,
            VehicleLampSnapshot lamps, int ambientLight, boolean frontMarkersOnly
    ) {
        // Defender and T3 models drop the solid list entirely, so only lit lenses survive. T3
        // models also lose front bezels.
        boolean retainSolid = !DefenderLampGeometry.appliesTo(model) && !T3LampGeometry.appliesTo(model);
        var drawn = panels(front, rear, signals, reverse, chassis, lamps, ambientLight, frontMarkersOnly,
                !T3LampGeometry.appliesTo(model), retainSolid);
        // Defender models with position lights also get their front marker faces as position-mode
        // lenses. Passing a null solid list means only emissive lenses are added and no bezels.
        if (DefenderLampGeometry.appliesTo(model) && lamps.lightMode().hasPositionLights()) {
            ArrayList<PanelQuad> emissive = new ArrayList<>(drawn.emissive());
            addFaces(frontMarkers, End.FRONT, chassis,
                    HeadlightLampGeometry.appearance(VehicleLightMode.POSITION, ambientLight), ambientLight,
                    null, emissive, false);
            drawn = new Panels(drawn.solid(), emissive);
        }
        // The result passes through the Defender hook first and then the T3 hook.
        return T3LampGeometry.forModel(model, DefenderLampGeometry.forModel(model, drawn));
    }

    /**
     * Test-style overloads follow; each one fills defaults (no signals, signal OFF and unlit, no
     * brake or reverse, bezels on, solid kept) and delegates down to the full overload.
     */
    static Panels panels(List<VehicleHeadlightLayout.LampFace> front,
                         List<VehicleHeadlightLayout.LampFace> rear,
                         Matrix4f chassis, VehicleLightMode effectiveMode, int ambientLight) {
        return panels(front, rear, chassis, effectiveMode, ambientLight, false);
    }

    static Panels panels(List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear,
                         Matrix4f chassis, VehicleLightMode effectiveMode, int ambientLight,
                         boolean frontMarkersOnly) {
        return panels(front, rear, VehicleTurnSignalLayout.empty(), chassis, effectiveMode, ambientLight,
                frontMarkersOnly, VehicleSignalMode.OFF, false);
    }

    static Panels panels(
            List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear,
            VehicleTurnSignalLayout signals, Matrix4f chassis, VehicleLightMode effectiveMode,
            int ambientLight, boolean frontMarkersOnly, VehicleSignalMode signalMode, boolean signalLit
    ) {
        // The three-argument snapshot sets brake and reverse to unlit.
        return panels(front, rear, signals, List.of(), chassis,
                new VehicleLampSnapshot(effectiveMode, signalMode, signalLit), ambientLight, frontMarkersOnly);
    }

    static Panels panels(
            List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear,
            VehicleTurnSignalLayout signals, List<VehicleHeadlightLayout.LampFace> reverse,
            Matrix4f chassis, VehicleLampSnapshot lamps, int ambientLight, boolean frontMarkersOnly
    ) {
        return panels(front, rear, signals, reverse, chassis, lamps, ambientLight, frontMarkersOnly, true);
    }

    static Panels panels(
            List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear,
            VehicleTurnSignalLayout signals, List<VehicleHeadlightLayout.LampFace> reverse,
            Matrix4f chassis, VehicleLampSnapshot lamps, int ambientLight, boolean frontMarkersOnly,
            boolean frontBezel
    ) {
        return panels(front, rear, signals, reverse, chassis, lamps, ambientLight, frontMarkersOnly,
                frontBezel, true);
    }

    static Panels panels(
            List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear,
            VehicleTurnSignalLayout signals, List<VehicleHeadlightLayout.LampFace> reverse,
            Matrix4f chassis, VehicleLampSnapshot lamps, int ambientLight, boolean frontMarkersOnly,
            boolean frontBezel, boolean retainSolid
    ) {
        // Headlight, rear and reverse lists are capped at two faces each, matching the
        // one-or-two-lamp layouts; signal lists are not checked here.
        if (front.size() > 2 || rear.size() > 2 || reverse.size() > 2) {
            throw new IllegalArgumentException("At most two physical lamp faces at each end and function");
        }
        var effectiveMode = lamps.lightMode();
        // Capacities assume at most a bezel and a lens per face in solid, and one lens per face in
        // emissive.
        int faces = front.size() + rear.size() + signals.frontFaces().size()
                + signals.rearFaces().size() + reverse.size();
        // A null solid list tells addFace to keep only emissive lenses.
        List<PanelQuad> solid = retainSolid ? new ArrayList<>(2 * faces) : null;
        List<PanelQuad> emissive = new ArrayList<>(faces);
        // Markers standing in for headlights never show the full mode: a mode with position lights
        // becomes POSITION, and anything else becomes OFF.
        var frontMode = frontMarkersOnly
                ? (effectiveMode.hasPositionLights() ? VehicleLightMode.POSITION : VehicleLightMode.OFF)
                : effectiveMode;
        addFaces(front, End.FRONT, chassis, HeadlightLampGeometry.appearance(frontMode, ambientLight),
                ambientLight, solid, emissive, frontBezel);
        // The rear appearance combines the light mode with the brake flag.
        addFaces(rear, End.REAR, chassis,
                HeadlightLampGeometry.rearAppearance(effectiveMode, lamps.brakeLit(), ambientLight),
                ambientLight, solid, emissive);
        addSignalFaces(signals.frontFaces(), End.SIGNAL_FRONT, chassis, lamps.signalMode(),
                lamps.signalLit(), ambientLight, solid, emissive);
        addSignalFaces(signals.rearFaces(), End.SIGNAL_REAR, chassis, lamps.signalMode(),
                lamps.signalLit(), ambientLight, solid, emissive);
        addFaces(reverse, End.REVERSE_REAR, chassis,
                HeadlightLampGeometry.reverseAppearance(lamps.reverseLit(), ambientLight),
                ambientLight, solid, emissive);
        // A null solid list is swapped for an empty one because Panels copies with List.copyOf,
        // which rejects null.
        return new Panels(solid == null ? List.of() : solid, emissive);
    }

    /**
     * Defaults to drawing bezels.
     */
    private static void addFaces(List<VehicleHeadlightLayout.LampFace> faces, End end, Matrix4f chassis,
                                 HeadlightLampGeometry.LensAppearance lens, int ambientLight,
                                 List<PanelQuad> solid, List<PanelQuad> emissive) {
        addFaces(faces, end, chassis, lens, ambientLight, solid, emissive, true);
    }

    private static void addFaces(List<VehicleHeadlightLayout.LampFace> faces, End end, Matrix4f chassis,
                                 HeadlightLampGeometry.LensAppearance lens, int ambientLight,
                                 List<PanelQuad> solid, List<PanelQuad> emissive, boolean bezel) {
        for (var face : faces) {
            addFace(face, end, chassis, lens, ambientLight, solid, emissive, bezel);
        }
    }

    private static void addSignalFaces(
            List<VehicleHeadlightLayout.LampFace> faces, End end, Matrix4f chassis,
            VehicleSignalMode mode, boolean phaseLit, int ambientLight,
            List<PanelQuad> solid, List<PanelQuad> emissive
    ) {
        for (var face : faces) {
            // HAZARD selects every face, LEFT selects only faces VehicleTurnSignalLayout.isLeft
            // accepts, and RIGHT selects the others; OFF selects none. A face is lit only when it
            // is selected and in the lit blink phase.
            boolean selected = mode == VehicleSignalMode.HAZARD
                    || (VehicleTurnSignalLayout.isLeft(face)
                    ? mode == VehicleSignalMode.LEFT : mode == VehicleSignalMode.RIGHT);
            addFace(face, end, chassis,
                    HeadlightLampGeometry.signalAppearance(selected && phaseLit, ambientLight),
                    ambientLight, solid, emissive);
        }
    }

    private static void addFace(VehicleHeadlightLayout.LampFace face, End end, Matrix4f chassis,
                                HeadlightLampGeometry.LensAppearance lens, int ambientLight,
                                List<PanelQuad> solid, List<PanelQuad> emissive) {
        addFace(face, end, chassis, lens, ambientLight, solid, emissive, true);
    }

    private static void addFace(VehicleHeadlightLayout.LampFace face, End end, Matrix4f chassis,
                                HeadlightLampGeometry.LensAppearance lens, int ambientLight,
                                List<PanelQuad> solid, List<PanelQuad> emissive, boolean bezel) {
        // With solid discarded, an unlit lens would have nowhere to go, so the face is skipped
        // before any geometry is computed. This is also what keeps the null list from being used
        // further down.
        if (solid == null && !lens.emissive()) {
            return;
        }
        var local = localFace(face);
        // transformDirection ignores translation. The result is renormalised because the chassis
        // matrix may scale.
        var normal = new Vec3(chassis.transformDirection(face.normal().toVector3f())).normalize();
        if (bezel && solid != null) {
            // The bezel is a fixed dark opaque colour lit by the world light, and it is never
            // marked as a lens.
            solid.add(quad(local.bezel(), chassis, normal,
                    0xFF15181C, ambientLight, end, false));
        }
        var lensQuad = quad(local.lens(), chassis, normal, lens.color(), lens.light(), end, true);
        (lens.emissive() ? emissive : solid).add(lensQuad);
    }

    static Panels mx5Panels(
            List<VehicleHeadlightLayout.LampFace> front,
            List<VehicleHeadlightLayout.LampFace> rear,
            VehicleTurnSignalLayout signals,
            List<VehicleHeadlightLayout.LampFace> reverse,
            Matrix4f chassis, VehicleLampSnapshot lamps, int ambientLight, Mx5VisualPose visual
    ) {
        // Rear, signal and reverse lamps use the shared chassis, and the front list is empty so
        // the popup lamps can be added below with their own poses.
        var fixed = panels(List.of(), rear, signals, reverse, chassis, lamps, ambientLight, false);
        var solid = new ArrayList<>(fixed.solid());
        var emissive = new ArrayList<>(fixed.emissive());
        for (var face : front) {
            // A face is treated as left when its centre x is negative. Each side reads its own
            // popup progress and lens mode, so the two lamps can move and light independently.
            // Popup fronts get no bezel.
            boolean left = face.center().x < 0;
            var posed = Mx5PopupGeometry.chassis(chassis, visual.progress(left));
            addFace(face, End.FRONT, posed,
                    HeadlightLampGeometry.appearance(visual.lensMode(left), ambientLight),
                    ambientLight, solid, emissive, false);
        }
        return new Panels(solid, emissive);
    }

    /**
     * LampFace is a record, so equal faces from different layouts share one cache entry. The get
     * call also moves a hit to the most recent end.
     */
    private static LocalFace localFace(VehicleHeadlightLayout.LampFace face) {
        var cached = LOCAL_FACES.get(face);
        if (cached != null) {
            return cached;
        }
        var local = new LocalFace(
                HeadlightLampGeometry.bezel(face), HeadlightLampGeometry.lens(face));
        LOCAL_FACES.put(face, local);
        // Once the cache exceeds 96 entries, the least recently used one is evicted, so the cache
        // holds at most 96 faces after each insert.
        if (LOCAL_FACES.size() > 96) {
            LOCAL_FACES.remove(LOCAL_FACES.keySet().iterator().next());
        }
        return local;
    }

    private static PanelQuad quad(List<Vec3> corners, Matrix4f chassis, Vec3 normal, int color, int light,
                                  End end, boolean lens) {
        // Corners are moved from the lamp's local layout space into the posed chassis space that
        // the pose stack then places in the world.
        var transformed = new ArrayList<Vec3>(4);
        for (var point : corners) {
            transformed.add(new Vec3(chassis.transformPosition(point.toVector3f())));
        }
        return new PanelQuad(transformed, normal, color, light, end, lens);
    }

    /**
     * Each corner becomes one vertex, in list order. Alpha is always 255, so any alpha bits in the
     * colour are ignored.
     */
    private static void emit(List<PanelQuad> panels, PoseStack.Pose pose, VertexConsumer buffer) {
        for (var panel : panels) {
            // For the bezel colour 0xFF15181C this yields red 21, green 24 and blue 28.
            int red = (panel.color >> 16) & 0xFF;
            int green = (panel.color >> 8) & 0xFF;
            int blue = panel.color & 0xFF;
            for (var point : panel.corners) {
                buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                        .setColor(red, green, blue, 255)
                        .setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(panel.light)
                        .setNormal(pose, (float) panel.normal.x, (float) panel.normal.y, (float) panel.normal.z);
            }
        }
    }

    /**
     * Tags each quad with the lamp function and end it came from.
     */
    public enum End { FRONT, REAR, SIGNAL_FRONT, SIGNAL_REAR, REVERSE_REAR }

    public record PanelQuad(List<Vec3> corners, Vec3 normal, int color, int light,
                            End end, boolean lens) {
        public PanelQuad {
            // The copy keeps later changes to the caller's list out of the record, and it rejects
            // null corners.
            corners = List.copyOf(corners);
        }
    }

    public record Panels(List<PanelQuad> solid, List<PanelQuad> emissive) {
        public Panels {
            solid = List.copyOf(solid);
            emissive = List.copyOf(emissive);
        }

        public int quadCount() {
            return solid.size() + emissive.size();
        }
    }

    /**
     * Untransformed corner lists, cached per face by localFace.
     */
    private record LocalFace(List<Vec3> bezel, List<Vec3> lens) {
    }
}
