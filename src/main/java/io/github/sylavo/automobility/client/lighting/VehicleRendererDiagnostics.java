/*
 * Gathers a one-shot text report of game, mod, graphics device and shader state. capture reads
 * device info defensively and looks up mod versions through the Fabric loader. It takes the shader
 * pack, pass and temporal fields from ComplementaryTemporalProjection and the direct-renderer
 * snapshot from DirectRendererSupport.
 */
package io.github.sylavo.automobility.client.lighting;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.fabricmc.loader.api.FabricLoader;

public final class VehicleRendererDiagnostics {
    private VehicleRendererDiagnostics() {
    }

    public enum Backend { OPEN_GL, VULKAN, UNKNOWN }

    public record Snapshot(
            String minecraft,
            String core,
            String sodium,
            String backend,
            String gpu,
            String vendor,
            String driver,
            String iris,
            String shaderPack,
            String shaderPackName,
            VehicleRenderPassPolicy.Pass pass,
            ComplementaryTemporalProjection.Status temporal,
            DirectRendererSupport.Snapshot direct
    ) {
    }

    public static Backend backend(String minecraftBackend) {
        // Matching is exact and case-sensitive; any other name, null included, gives UNKNOWN.
        return "OpenGL".equals(minecraftBackend)
                ? Backend.OPEN_GL
                : "Vulkan".equals(minecraftBackend) ? Backend.VULKAN : Backend.UNKNOWN;
    }

    public static Snapshot capture() {
        String engine = "unknown", gpu = "unknown", vendor = "unknown", driver = "unknown";
        try {
            GpuDevice device = RenderSystem.tryGetDevice();
            // With no device, every device field keeps its unknown default.
            if (device != null) {
                var info = device.getDeviceInfo();
                engine = info.backendName();
                gpu = info.name();
                vendor = info.vendorName();
                driver = info.driverInfo();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics must not crash; device fields stay "unknown".
        }
        String iris = FabricLoader.getInstance().getModContainer("iris")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
        // The core slot carries this mod's own version, and backend carries the raw backend name,
        // which backend(String) can classify.
        return new Snapshot(
                version("minecraft"),
                version("automobility"),
                version("sodium"),
                engine,
                gpu,
                vendor,
                driver,
                iris,
                ComplementaryTemporalProjection.shaderPackState(),
                ComplementaryTemporalProjection.shaderPackName(),
                ComplementaryTemporalProjection.passState(),
                ComplementaryTemporalProjection.status(),
                DirectRendererSupport.snapshot()
        );
    }

    private static String version(String id) {
        // An absent mod yields an empty string, unlike the device fields, which default to
        // unknown.
        return FabricLoader.getInstance().getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
    }
}
