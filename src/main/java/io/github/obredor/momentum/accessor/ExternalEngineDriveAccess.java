/*
 * Lets the drive API read, from an automobile cast to this type, its drive engine holder and its
 * external drive state.
 */
package io.github.obredor.momentum.accessor;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.obredor.momentum.api.ExternalEngineDriveApi;

import net.minecraft.core.Holder;

public interface ExternalEngineDriveAccess {
    Holder<AutomobileEngine> momentum$driveEngine();

    ExternalEngineDriveApi.DriveState momentum$externalDriveState();
}
