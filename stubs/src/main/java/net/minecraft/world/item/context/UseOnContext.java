// Stand-in for Minecraft's UseOnContext: an item used on a clicked block face.
package net.minecraft.world.item.context;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockHitResult hit;

    /**
     * This stub takes the stack directly and records no InteractionHand, unlike Minecraft's
     * UseOnContext, which also keeps the hand the item was used with.
     */
    public UseOnContext(Level level, Player player, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hit = hit;
    }

    public Level getLevel() { return level; }

    public Player getPlayer() { return player; }

    public ItemStack getItemInHand() { return stack; }

    public Vec3 getClickLocation() { return hit.getLocation(); }

    public float getRotation() { return player == null ? 0F : player.getYRot(); }
}
