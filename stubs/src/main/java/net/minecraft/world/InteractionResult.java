// Stand-in for Minecraft's InteractionResult: the outcome of a right-click.
package net.minecraft.world;

/**
 * Minecraft also has CONSUME.
 */
public enum InteractionResult {
    SUCCESS, PASS, FAIL;

    public boolean consumesAction() {
        return this == SUCCESS;
    }
}
