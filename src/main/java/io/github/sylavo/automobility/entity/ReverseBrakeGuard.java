/*
 * Latches a waiting flag when reverse or the extra brake is pressed while forward is held or the
 * car still rolls forward, so that input only brakes until released. Each input call stores keys,
 * then re-samples, and invalid input interrupts instead.
 */
package io.github.sylavo.automobility.entity;

final class ReverseBrakeGuard {
    private boolean forward;
    private boolean backward;
    private boolean additionalBrake;
    private boolean additionalBrakeEnabled;
    private boolean waiting;
    private boolean valid;

    void acceptBaseInput(boolean forward, boolean backward, boolean valid, double signedSpeed) {
        // Invalid input leaves the stored keys untouched.
        if (!valid) {
            sample(false, signedSpeed);
            return;
        }
        this.forward = forward;
        this.backward = backward;
        sample(valid, signedSpeed);
    }

    void acceptAdditionalBrake(boolean held, boolean valid, double signedSpeed) {
        acceptAdditionalBrake(held, true, valid, signedSpeed);
    }

    void acceptAdditionalBrake(boolean held, boolean enabled, boolean valid, double signedSpeed) {
        if (!valid) {
            sample(false, signedSpeed);
            return;
        }
        additionalBrake = held;
        additionalBrakeEnabled = enabled;
        sample(valid, signedSpeed);
    }

    void sample(boolean valid, double signedSpeed) {
        this.valid = valid;
        if (!valid) {
            interrupt();
            return;
        }
        // With a brake input held, no forward key and a finite speed at or below zero, waiting
        // keeps its last value. Example: backward at speed 0.3 latches it, and it stays latched
        // after stopping. Pressing backward fresh at speed 0 leaves it false, so reverse is
        // requested.
        if (!backward && !additionalBrake) {
            waiting = false;
        } else if (forward || !Double.isFinite(signedSpeed) || signedSpeed > 0.0) {
            waiting = true;
        }
    }

    void interrupt() {
        waiting |= backward || additionalBrake;
        valid = false;
    }

    void restoreUntrustedInput(boolean forward, boolean backward) {
        this.forward = forward;
        this.backward = backward;
        interrupt();
    }

    boolean driveRequested() {
        return valid
                && (forward || ((backward || (additionalBrake && additionalBrakeEnabled)) && !waiting));
    }

    boolean drivePedalHeld() {
        return forward || backward || additionalBrake;
    }

    boolean brakeHeld() {
        return valid && (backward || (additionalBrake && additionalBrakeEnabled));
    }

    boolean waitingForRelease() {
        return !valid || waiting;
    }

    /**
     * A zero floor stops braking short of reverse, while -0.25 lets the car roll backward.
     */
    float speedFloor() {
        return waitingForRelease() ? 0f : -0.25f;
    }
}
