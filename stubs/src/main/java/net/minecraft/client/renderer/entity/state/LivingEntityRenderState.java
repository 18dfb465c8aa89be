// Stand-in for Minecraft's LivingEntityRenderState: adds the body yaw.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
	public float bodyRot;
}
