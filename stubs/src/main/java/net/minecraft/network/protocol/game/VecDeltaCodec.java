// Stand-in for Minecraft's VecDeltaCodec: positions sent as 1/4096-block offsets from the last known base.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public class VecDeltaCodec {
	private Vec3 base = Vec3.ZERO;

	static long encode(double value) {
		return Math.round(value * 4096.0D);
	}

	static double decode(long value) {
		return value / 4096.0D;
	}

	public Vec3 decode(long x, long y, long z) {
		if (x == 0L && y == 0L && z == 0L) return base;
		return new Vec3(x == 0L ? base.x : decode(encode(base.x) + x), y == 0L ? base.y : decode(encode(base.y) + y), z == 0L ? base.z : decode(encode(base.z) + z));
	}

	public long encodeX(Vec3 position) { return encode(position.x) - encode(base.x); }
	public long encodeY(Vec3 position) { return encode(position.y) - encode(base.y); }
	public long encodeZ(Vec3 position) { return encode(position.z) - encode(base.z); }

	public Vec3 getBase() { return base; }

	public void setBase(Vec3 base) { this.base = base; }
}
