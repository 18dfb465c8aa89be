// Stand-in for Minecraft's RenderSystem: there is no window, so no graphics device is ever created.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {
	/**
	 * Never set here, so tryGetDevice returns null; Minecraft sets it at startup.
	 */
	private static GpuDevice device;

	private RenderSystem() {
	}

	public static GpuDevice tryGetDevice() {
		return device;
	}

	public static GpuDevice getDevice() {
		if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
		return device;
	}
}
