/*
 * Holds the reusable cone mesh buffer and writes clipped beam geometry into it. A Lease is
 * acquired for a token, checked with verify or enterEmission while held, and released with the
 * same token; every call must come from the thread that created it. append turns a volume's cut
 * lengths into quads, seven floats per vertex.
 */
package io.github.sylavo.automobility.client.lighting;

/** Cone mesh buffers; capacity holds 2 beams of 16 sides, 2 shells, 8 steps and 4 vertices of 7 floats each. */
public final class VehicleConeMesh {
	/**
	 * 2 * 16 * 2 * 8 * 4 * 7 = 14336 floats: a car's lease takes both of its beams.
	 */
	public static final int CAPACITY = 2 * 16 * 2 * 8 * 4 * 7;
	/** Thread-confined mesh buffer handed out by token. */
	public static final class Lease {
		public final float[] mesh = new float[CAPACITY];
		private final Thread owner = Thread.currentThread();
		private boolean held, emitting; private long token=0, acquisitions=0; private static long creations=0;
		public Lease() { creations++; }
		public static long creations() { return creations; }
		private void thread(){ if(Thread.currentThread()!=owner) throw new IllegalStateException("Foreign mesh thread"); }
		/**
		 * Tokens count up from 1, so a token kept from an earlier acquisition fails verify after
		 * the lease is reacquired.
		 */
		public long acquire() {
			thread(); if (held) throw new IllegalStateException("Mesh still queued");
			if (token==Long.MAX_VALUE) throw new IllegalStateException("Mesh token overflow");
			held=true; acquisitions++; return ++token;
		}
		public void verify(long expectedToken) {
			thread(); if (!held || token != expectedToken) throw new IllegalStateException("Stale/duplicate mesh callback");
		}
		/** Rejects a reentrant emission for the same token. */
		public void enterEmission(long expectedToken) {
			verify(expectedToken);
			if (emitting) throw new IllegalStateException("Reentrant mesh callback");
			emitting = true;
		}
		public void release(long expectedToken) { verify(expectedToken); emitting=false; held=false; }
		public boolean held() { return held; }
		public long acquisitions() { return acquisitions; }
	}
	public static int append(VehicleConeGeometry.Volume v, double rx, double ry, double rz, float[] out, int next) {
		for (int s=0;s<16;s++) for (int sh=0;sh<2;sh++) {
			double L=v.cut[s];
			// Sides cut to 0.002 or less emit nothing; shell 0 places each point half along
			// forward and half along the edge, shell 1 wholly along the edge, so at d = 2 shell 0
			// uses 1 of each and shell 1 uses 0 and 2.
			if (L<=0.002) continue;
			double fraction=sh==0?0.5:1;
			var e0=v.edge[s]; var e1=v.edge[(s+1)%16];
			double ex=e1.x()-e0.x(),ey=e1.y()-e0.y(),ez=e1.z()-e0.z();
			double rxn=ey*v.forward.z()-ez*v.forward.y(),ryn=ez*v.forward.x()-ex*v.forward.z(),rzn=ex*v.forward.y()-ey*v.forward.x();
			double inv=1/Math.sqrt(rxn*rxn+ryn*ryn+rzn*rzn);
			rxn*=inv; ryn*=inv; rzn*=inv;
			// Eight evenly spaced steps along the cut length, one quad each.
			for (int i=0;i<8;i++) {
				double a=L*i/8, b=L*(i+1)/8;
				for (int k=0;k<4;k++) {
					var e=k==0||k==3?e0:e1;
					double d=k<2?a:b, distance=d*(1-fraction), edge=d*fraction;
					// Each vertex takes 7 floats: position relative to (rx, ry, rz), opacity for
					// distance d and shell, then the side's unit normal.
					if (next + 7 > out.length) throw new IllegalStateException("Mesh capacity");
					out[next++]=(float)(v.origin.x()+v.forward.x()*distance+e.x()*edge-rx);
					out[next++]=(float)(v.origin.y()+v.forward.y()*distance+e.y()*edge-ry);
					out[next++]=(float)(v.origin.z()+v.forward.z()*distance+e.z()*edge-rz);
					out[next++]=(float)v.opacity(d,sh);
					out[next++]=(float)rxn;out[next++]=(float)ryn;out[next++]=(float)rzn;
				}
			}
		}
		return next;
	}
	private VehicleConeMesh() {}
}
