/*
 * Declares one call that binds an automobile as the driving owner.
 */
package io.github.obredor.momentum.accessor;

import io.github.sylavo.automobility.entity.AutomobileEntity;

public interface VehicleDrivingStatsAccess {
    void momentum$bindDrivingOwner(AutomobileEntity automobile);
}
