// Stand-in for Iris's NormalHelper: face normal and packed tangent of a quad.
package net.irisshaders.iris.vertices;

import org.joml.Vector3f;

public final class NormalHelper {
	private NormalHelper() {
	}

	public static void computeFaceNormal(Vector3f out, BufferBuilderPolygonView q) {
		Vector3f a = new Vector3f(q.x(2) - q.x(0), q.y(2) - q.y(0), q.z(2) - q.z(0));
		Vector3f b = new Vector3f(q.x(3) - q.x(1), q.y(3) - q.y(1), q.z(3) - q.z(1));
		a.cross(b, out);
		if (out.lengthSquared() > 0) out.normalize();
	}

	public static int computeTangent(float nx, float ny, float nz, BufferBuilderPolygonView q) {
		Vector3f e1 = new Vector3f(q.x(1) - q.x(0), q.y(1) - q.y(0), q.z(1) - q.z(0));
		Vector3f e2 = new Vector3f(q.x(2) - q.x(0), q.y(2) - q.y(0), q.z(2) - q.z(0));
		float du1 = q.u(1) - q.u(0), dv1 = q.v(1) - q.v(0), du2 = q.u(2) - q.u(0), dv2 = q.v(2) - q.v(0);
		float det = du1 * dv2 - du2 * dv1;
		float f = det == 0 ? 1 : 1 / det;
		Vector3f t = new Vector3f(e1).mul(dv2).sub(new Vector3f(e2).mul(dv1)).mul(f);
		Vector3f b = new Vector3f(e2).mul(du1).sub(new Vector3f(e1).mul(du2)).mul(f);
		if (t.lengthSquared() > 0) t.normalize();
		float w = new Vector3f(nx, ny, nz).cross(t).dot(b) < 0 ? -1 : 1;
		return NormI8.pack(t.x, t.y, t.z, w);
	}
}
