// Stand-in for the renderer's GpuDevice: a graphics device and what it reports about itself.
package com.mojang.renderpearl.api.device;

public interface GpuDevice {
	DeviceInfo getDeviceInfo();

	record DeviceInfo(String name, String vendorName, String backendName, String driverInfo) {
	}
}
