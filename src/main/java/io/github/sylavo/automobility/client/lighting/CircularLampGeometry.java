/*
 * Builds a shared template of a domed circular lamp face once, then places copies of it onto lamp
 * panels. The template is a centre point plus two rings of 21 unit-disk points each, and 40 quad
 * index sets, split between a 20-quad fan around the centre and a 20-quad band between the rings.
 * domeInto maps every template point into the panel's own right/down/normal frame and raises it
 * along the normal by a bulge. It then appends one PanelQuad per template quad that carries the
 * panel's normal, color, light and end values.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/// Builds a 40-quad domed circular disk in a unit lamp-panel basis, then maps
/// that basis onto the resolved quad.
final class CircularLampGeometry {
	static final int SEGMENTS = 20;
	static final double DOME_RATIO = 0.045;
	static final double SURFACE_OFFSET = 0.0005;

	private static final Template TEMPLATE = template();
	/**
	 * Boolean.getBoolean is true only when the system property is set to "true" (case ignored), so
	 * by default the Vec3-chain path is used.
	 */
	private static final boolean SCALAR_POINTS = Boolean.getBoolean(
			"automobility.experimental.scalarLampPoints");

	private CircularLampGeometry() {
	}

	static List<VehicleHeadlightLampRenderer.PanelQuad> dome(
			VehicleHeadlightLampRenderer.PanelQuad panel
	) {
		// Sized for the 40 template quads, one per index set.
		var result = new ArrayList<VehicleHeadlightLampRenderer.PanelQuad>(
				40
		);
		domeInto(panel, result);
		// The caller receives an unmodifiable copy; domeInto can be used instead to append into a
		// list the caller owns.
		return List.copyOf(result);
	}

	static void domeInto(
			VehicleHeadlightLampRenderer.PanelQuad panel,
			List<VehicleHeadlightLampRenderer.PanelQuad> result
	) {
		domeInto(panel, result, SCALAR_POINTS);
	}

	static void domeInto(
			VehicleHeadlightLampRenderer.PanelQuad panel,
			List<VehicleHeadlightLampRenderer.PanelQuad> result,
			boolean scalarPoints
	) {
		var corners = panel.corners();
		// Averages the four corners. The half-edge vectors below take corner 0 to corner 3 as the
		// x axis and corner 0 to corner 1 as the y axis, so unit coordinates from -1 to 1 span the
		// panel.
		var center = corners.get(0).add(corners.get(1)).add(corners.get(2))
				.add(corners.get(3)).scale(0.25);
		var right = corners.get(3).subtract(corners.get(0)).scale(0.5);
		var down = corners.get(1).subtract(corners.get(0)).scale(0.5);
		// Using the shorter half-extent keeps the dome height the same for a given panel size,
		// whatever its aspect ratio. For example, with half-extents 0.3 and 0.2 the radius is 0.2,
		// so the centre (bulge 1) rises by 0.2*0.045+0.0005 = 0.0095 and the outer ring (bulge 0)
		// by only 0.0005.
		var radius = Math.min(right.length(), down.length());
		var points = new Vec3[TEMPLATE.points().size()];
		for (var i = 0; i < points.length; i++) {
			var point = TEMPLATE.points().get(i);
			// Both branches compute center + right*x + down*y + normal*offset; the scalar branch
			// does it per component, without the intermediate Vec3 objects.
			points[i] = scalarPoints
					? scalarPoint(center, right, down, panel.normal(),
					point.x(), point.y(),
					radius * DOME_RATIO * point.bulge() + SURFACE_OFFSET)
					: center.add(right.scale(point.x()))
					.add(down.scale(point.y()))
					.add(panel.normal().scale(
							radius * DOME_RATIO * point.bulge() + SURFACE_OFFSET
					));
		}
		for (var quad : TEMPLATE.quads()) {
			result.add(new VehicleHeadlightLampRenderer.PanelQuad(
					List.of(points[quad.a()], points[quad.b()],
							points[quad.c()], points[quad.d()]),
					panel.normal(), panel.color(),
					panel.light(), panel.end(), true
			));
		}
	}

	static Vec3 scalarPoint(
			Vec3 center,
			Vec3 right,
			Vec3 down,
			Vec3 normal,
			double x,
			double y,
			double offset
	) {
		return new Vec3(
				center.x + right.x * x + down.x * y + normal.x * offset,
				center.y + right.y * x + down.y * y + normal.y * offset,
				center.z + right.z * x + down.z * y + normal.z * offset
		);
	}

	private static Template template() {
		var points = new ArrayList<UnitPoint>(43);
		points.add(new UnitPoint(0, 0, 1));
		var cos = new double[SEGMENTS + 1];
		var sin = new double[SEGMENTS + 1];
		for (var i = 0; i <= SEGMENTS; i++) {
			// Entry SEGMENTS repeats angle 2π, so each ring has a closing point that duplicates
			// its first one, and segment i+1 stays in range for i = 19.
			var angle = Math.PI * 2 * i / SEGMENTS;
			cos[i] = Math.cos(angle);
			sin[i] = Math.sin(angle);
		}
		// The bulge 1 - rho² makes a paraboloid: the inner ring at rho 0.55 sits at 0.6975 of the
		// peak height and the rim at rho 1 sits flat.
		for (var rho : new double[] {0.55, 1.0}) {
			for (var i = 0; i <= SEGMENTS; i++) {
				points.add(new UnitPoint(
						rho * cos[i], rho * sin[i], 1 - rho * rho
				));
			}
		}
		var quads = new ArrayList<Indices>(40);
		for (var band = 0; band < 2; band++) {
			for (var i = 0; i < SEGMENTS; i++) {
				// In band 0 both inner indices map to the centre point 0, so these quads collapse
				// to triangles forming a fan.
				quads.add(new Indices(
						index(band, i), index(band, i + 1),
						index(band + 1, i + 1), index(band + 1, i)
				));
			}
		}
		return new Template(List.copyOf(points), List.copyOf(quads));
	}

	private static int index(int ring, int segment) {
		// Ring 0 is the single centre point; the other rings follow it in blocks of SEGMENTS+1.
		// For example, ring 2 segment 5 gives 1 + 21 + 5 = 27.
		return ring == 0 ? 0 : 1 + (ring - 1) * (SEGMENTS + 1) + segment;
	}

	private record Template(
			List<UnitPoint> points,
			List<Indices> quads
	) {
	}

	private record UnitPoint(double x, double y, double bulge) {
	}

	private record Indices(int a, int b, int c, int d) {
	}
}
