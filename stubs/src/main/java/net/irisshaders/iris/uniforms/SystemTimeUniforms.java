// Stand-in for Iris's SystemTimeUniforms: the frame counter (no frame is ever begun here).
package net.irisshaders.iris.uniforms;

import java.util.function.IntSupplier;

public final class SystemTimeUniforms {
	public static final FrameCounter COUNTER = new FrameCounter();

	private SystemTimeUniforms() {
	}

	public static final class FrameCounter implements IntSupplier {
		@Override
		public int getAsInt() {
			// Always 0; Iris's counter increases every frame.
			return 0;
		}
	}
}
