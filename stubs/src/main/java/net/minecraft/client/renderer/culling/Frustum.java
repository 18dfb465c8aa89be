// Stand-in for Minecraft's Frustum: the camera's view volume, tested in camera-relative space.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
	private final FrustumIntersection intersection;
	private double camX, camY, camZ;

	public Frustum(Matrix4fc modelView, Matrix4fc projection) {
		intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
	}

	public void prepare(double camX, double camY, double camZ) {
		this.camX = camX;
		this.camY = camY;
		this.camZ = camZ;
	}

	public boolean isVisible(AABB box) {
		return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
				(float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
	}

	public boolean pointInFrustum(double x, double y, double z) {
		return intersection.testPoint((float) (x - camX), (float) (y - camY), (float) (z - camZ));
	}
}
