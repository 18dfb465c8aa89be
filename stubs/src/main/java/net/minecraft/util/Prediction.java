// Stand-in for Minecraft's Prediction: whether an action (an item drop) is also predicted client-side.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
