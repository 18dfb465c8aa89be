/*
 * Lets code mark one chest rear attachment as active on a player's ender chest container and ask
 * whether a given attachment is that one.
 */
package io.github.sylavo.automobility.util.duck;

import io.github.sylavo.automobility.automobile.attachment.rear.BaseChestRearAttachment;

import net.minecraft.world.inventory.PlayerEnderChestContainer;

public interface EnderChestContainerDuck {
    void automobility$setActiveAttachment(BaseChestRearAttachment attachment);

    boolean automobility$isActiveAttachment(BaseChestRearAttachment attachment);

    /**
     * This is a plain cast, so the container instance must implement this interface or a
     * ClassCastException is thrown.
     */
    static EnderChestContainerDuck of(PlayerEnderChestContainer inv) {
        return (EnderChestContainerDuck)inv;
    }
}
