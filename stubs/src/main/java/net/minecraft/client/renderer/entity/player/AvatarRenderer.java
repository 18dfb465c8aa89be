// Stand-in for Minecraft's AvatarRenderer: draws players with a six-box humanoid model, scaled 15/16.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer extends LivingEntityRenderer<Player, AvatarRenderState, AvatarRenderer.PlayerModel> {
	/**
	 * Every player gets this one wide skin; the game uses the player's own skin.
	 */
	private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

	public AvatarRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel());
	}

	@Override
	public AvatarRenderState createRenderState() {
		return new AvatarRenderState();
	}

	@Override
	public Identifier getTextureLocation(AvatarRenderState state) {
		return SKIN;
	}

	@Override
	protected void scale(AvatarRenderState state, PoseStack pose) {
		pose.scale(0.9375F, 0.9375F, 0.9375F);
	}

	/** Head, body, two arms and two legs. */
	public static final class PlayerModel extends Model<AvatarRenderState> {
		PlayerModel() {
			super(new ModelPart(List.of(
					new ModelPart.Cube(-4, -8, -4, 4, 0, 4), new ModelPart.Cube(-4, 0, -2, 4, 12, 2),
					new ModelPart.Cube(-8, 0, -2, -4, 12, 2), new ModelPart.Cube(4, 0, -2, 8, 12, 2),
					new ModelPart.Cube(-4, 12, -2, 0, 24, 2), new ModelPart.Cube(0, 12, -2, 4, 24, 2)), Map.of()));
		}
	}
}
