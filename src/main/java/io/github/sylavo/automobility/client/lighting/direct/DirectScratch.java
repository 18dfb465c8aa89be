/*
 * Packs entity vertices into a reusable native buffer with a 56-byte stride, so whole quads can be
 * streamed through the VertexConsumer interface and handed on as one block. The call order is
 * reset with the expected vertex count and ID context, then addVertex followed by all five
 * attribute setters for each vertex, then finish; close frees the memory. Each addVertex first
 * closes the previous vertex, and every fourth close fills in that quad's shared data. An
 * out-of-order call, a missing attribute or a wrong vertex count throws IllegalStateException.
 */
package io.github.sylavo.automobility.client.lighting.direct;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;

import net.irisshaders.iris.vertices.BufferBuilderPolygonView;
import net.irisshaders.iris.vertices.NormI8;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

final class DirectScratch implements VertexConsumer, AutoCloseable {
	/**
	 * quadOffsets holds the byte offsets of the current quad's four vertices in slot (index & 3);
	 * polygon reads them when the quad's face normal, tangent and mid texture coordinate are
	 * computed, and face is reused to hold that normal.
	 */
	private ByteBuffer memory; private final long[] quadOffsets=new long[4]; private final BufferBuilderPolygonView polygon=new BufferBuilderPolygonView(); private final Vector3f face=new Vector3f();
	/**
	 * Each setter ORs one bit into mask (color 1, uv 2, uv1 4, uv2 8, normal 16), so 31 means the
	 * vertex is complete. completed trails count by one while a vertex is open and equals it
	 * otherwise.
	 */
	private long base,current; private int expected,count,completed,mask; private DirectPinnedIris.Ids ids;
	int capacity(){return memory==null?0:memory.capacity();}
	// Native buffer grows by doubling from 256 bytes, capped at 4 MiB.
	void reset(int vertices,DirectPinnedIris.Ids context){int bytes=DirectAdmission.bytes(vertices); if(memory==null||memory.capacity()<bytes){int capacity=256; while(capacity<bytes)capacity=Math.multiplyExact(capacity,2); if(capacity>4194304)throw new IllegalArgumentException("Native scratch budget"); ByteBuffer fresh=MemoryUtil.memAlloc(capacity); if(memory!=null)MemoryUtil.memFree(memory); memory=fresh;} memory.clear(); base=MemoryUtil.memAddress(memory); current=0L; expected=vertices; mask=0; completed=0; count=0; ids=context;}
	/**
	 * After reset, after finish or after close, one of these tests fails, so setters cannot write
	 * unless a vertex is open.
	 */
	private void requireCurrent(){if(current==0L||completed==count)throw new IllegalStateException("No open scratch vertex");}
	// Closes the open vertex; once a quad is whole, writes its face normal, mid texture coordinate and tangent.
	private void completeVertex(){if(current==0L||completed==count)return; if(mask!=31)throw new IllegalStateException("Incomplete ENTITY vertex attributes"); quadOffsets[(count-1)&3]=(long)(count-1)*56L; completed=count; if((count&3)!=0)return; polygon.setup(base,quadOffsets,0,16); float u=0f,v=0f; for(int i=0;i<4;i++){u+=polygon.u(i); v+=polygon.v(i);} u*=0.25f; v*=0.25f; NormalHelper.computeFaceNormal(face,polygon); int normal=NormI8.pack(face.x,face.y,face.z,0f); int tangent=NormalHelper.computeTangent(face.x,face.y,face.z,polygon); for(int i=0;i<4;i++){long vertex=base+quadOffsets[i]; MemoryUtil.memPutInt(vertex+32,normal); MemoryUtil.memPutFloat(vertex+44,u); MemoryUtil.memPutFloat(vertex+48,v); MemoryUtil.memPutInt(vertex+52,tangent);} }
	/**
	 * Rejects a short stream or a trailing partial quad: for example, 6 vertices added when 8 were
	 * expected fails. The returned buffer is the scratch memory itself, so the next reset or close
	 * overwrites or frees it.
	 */
	ByteBuffer finish(){completeVertex(); if(count!=expected||completed!=count||(count&3)!=0)throw new IllegalStateException("Exact whole scratch stream"); memory.position(0).limit(DirectAdmission.bytes(count)); return memory;}
	/**
	 * Vertex n starts at base + n*56, so the third vertex (n=2) starts at byte 112. The three ID
	 * shorts at 36, 38 and 40 come from the reset context, 42 is zeroed, and bytes 44 to 55 are
	 * left for the quad pass.
	 */
	public VertexConsumer addVertex(float x,float y,float z){completeVertex(); if(count==expected)throw new IllegalStateException("Scratch vertex overflow"); current=base+(long)count*56L; count++; mask=0; MemoryUtil.memPutFloat(current,x); MemoryUtil.memPutFloat(current+4,y); MemoryUtil.memPutFloat(current+8,z); MemoryUtil.memPutShort(current+36,(short)ids.entity()); MemoryUtil.memPutShort(current+38,(short)ids.blockEntity()); MemoryUtil.memPutShort(current+40,(short)ids.item()); MemoryUtil.memPutShort(current+42,(short)0); return this;}
	@Override public VertexConsumer setColor(int r,int g,int b,int a){requireCurrent(); MemoryUtil.memPutByte(current+12,(byte)r); MemoryUtil.memPutByte(current+13,(byte)g); MemoryUtil.memPutByte(current+14,(byte)b); MemoryUtil.memPutByte(current+15,(byte)a); mask|=1; return this;}
	/**
	 * Unpacks ARGB: 0x80FF0000 gives r=255, g=0, b=0, a=128.
	 */
	public VertexConsumer setColor(int argb){return setColor(argb>>>16&255,argb>>>8&255,argb&255,argb>>>24);}
	@Override public VertexConsumer setUv(float u,float v){requireCurrent(); MemoryUtil.memPutFloat(current+16,u); MemoryUtil.memPutFloat(current+20,v); mask|=2; return this;}
	public VertexConsumer setUv1(int u,int v){requireCurrent(); MemoryUtil.memPutShort(current+24,(short)u); MemoryUtil.memPutShort(current+26,(short)v); mask|=4; return this;}
	public VertexConsumer setUv2(int u,int v){requireCurrent(); MemoryUtil.memPutShort(current+28,(short)u); MemoryUtil.memPutShort(current+30,(short)v); mask|=8; return this;}
	public VertexConsumer setUv3(float u,float v){throw new UnsupportedOperationException("UV3 direct layout requires target-specific shader qualification");}
	/**
	 * This per-vertex normal is replaced by the quad's face normal when the fourth vertex closes,
	 * yet its bit is still required.
	 */
	public VertexConsumer setNormal(float x,float y,float z){requireCurrent(); MemoryUtil.memPutInt(current+32,NormI8.pack(x,y,z,0f)); mask|=16; return this;}
	public VertexConsumer setLineWidth(float width){throw new UnsupportedOperationException("ENTITY has no line width");}
	@Override public void close(){if(memory!=null){MemoryUtil.memFree(memory); memory=null;} current=0L; base=0L; ids=null;}
}
