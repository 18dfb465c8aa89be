/*
 * Camera lock engages only while gameplay, the camera feature and the raw lock key are all on.
 */
package io.github.obredor.momentum;

public final class MomentumCameraPolicy {
    private MomentumCameraPolicy() {}

    public static boolean lockActive(boolean gameplayEnabled, boolean cameraEnabled, boolean rawLockHeld) {
        return gameplayEnabled && cameraEnabled && rawLockHeld;
    }
}
