package io.github.sylavo.automobility.client.vehicle;

/** Reports a single press per rising edge of the key, counting queued clicks while the key was not held. */
public final class Mx5HeadlightKeyEdge {
    private boolean held;

    public boolean press(boolean down, int clicks, boolean eligible) {
        // Queued clicks count as a press even when the key is already released again this tick.
        boolean edge = !held && (down || clicks > 0);
        // held is updated even when ineligible, so a press made while ineligible is never reported
        // later.
        held = down;
        return eligible && edge;
    }

    public void reset() {
        held = false;
    }
}
