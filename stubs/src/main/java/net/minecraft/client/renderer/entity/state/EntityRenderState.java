// Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
	public int id;
	public double x, y, z;
	public boolean isInvisible;
	public int lightCoords = 15728880;
	public double distanceToCameraSq;
	public Vec3 passengerOffset;
}
