/*
 * Lets code outside the car read its two drift states and its raw horizontal speed;
 * AutomobileDrivingMixin implements it on the car.
 */
package io.github.obredor.momentum.accessor;

/** Momentum's driving state on an automobile, for skid sounds and the cruise motor. */
public interface SteeringDebugAccessor {
    boolean momentum$isArcadeDriftActive();

    boolean momentum$isResponsiveDriftActive();

    float momentum$getEngineSpeed();
}
