// Stand-in for Minecraft's EntityRenderDispatcher: picks each entity's renderer (players get the avatar renderer).
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
	private Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
	private AvatarRenderer avatar;

	/** Builds the renderers from the registered providers, as a resource reload does. */
	public void reload() {
		EntityRendererProvider.Context context = new EntityRendererProvider.Context();
		renderers = EntityRenderers.createEntityRenderers(context);
		avatar = new AvatarRenderer(context);
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
		// Renderers are built on first use here; the game builds them only on a resource reload.
		if (renderers == null) reload();
		if (entity instanceof Player) return (EntityRenderer<? super T, ?>) (Object) avatar;
		return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
	}
}
