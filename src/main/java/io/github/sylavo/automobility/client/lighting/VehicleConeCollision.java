package io.github.sylavo.automobility.client.lighting;

import java.util.Arrays;

import net.minecraft.world.phys.shapes.Shapes;

/** Feeds a block's collision boxes into the cone volume being clipped; single-threaded and non-reentrant. */
final class VehicleConeCollision implements Shapes.DoubleLineConsumer {
	/**
	 * Shape boxes arrive in block-local coordinates; x, y and z hold the block origin.
	 */
	VehicleConeGeometry.Volume volume; int x, y, z; long boxes; int unknown;
	private boolean busy; private final Thread owner = Thread.currentThread();

	private void thread() { if (Thread.currentThread() != owner) throw new IllegalStateException("Foreign shape callback thread"); }
	void begin(VehicleConeGeometry.Volume volume, int x, int y, int z) {
		thread(); if (busy) throw new IllegalStateException("Reentrant shape enumeration");
		busy=true; this.volume=volume; this.x=x; this.y=y; this.z=z; boxes=0; unknown=0;
	}
	/**
	 * Clearing volume makes a stray callback after end throw instead of writing to an old volume.
	 */
	void end() { thread(); if (!busy) throw new IllegalStateException("Shape visitor not held"); busy=false; volume=null; }
	@Override public void consume(double ax, double ay, double az, double bx, double by, double bz) {
		thread(); if (!busy) throw new IllegalStateException("Unowned shape callback");
		// Corners are ordered, so the box is the same whichever corner comes first.
		double x0=Math.min(ax,bx), y0=Math.min(ay,by), z0=Math.min(az,bz);
		double x1=Math.max(ax,bx), y1=Math.max(ay,by), z1=Math.max(az,bz);
		boxes++;
		// A box reaching outside the -1..2 block neighbourhood clears every cut and counts as unknown.
		if (x0<-1 || y0<-1 || z0<-1 || x1>2 || y1>2 || z1>2) {
			Arrays.fill(volume.cut, 0);
			unknown++;
		}
		// Adding the block origin moves the box into the volume's coordinates.
		volume.obstacle(x+x0,y+y0,z+z0,x+x1,y+y1,z+z1);
	}
}
