/*
 * Holds eight non-negative work counts. VehicleLightingPolicy quotas and budgets convert into it,
 * plus adds component-wise, and fits checks every component against another work's.
 */
package io.github.sylavo.automobility.client.lighting;

public record HeadlightRefreshWork(long discoveryRays,long candidates,long blocks,long modelQuads,long testedPatches,long patches,long visibilityRays,long nearBlocks) {
	/**
	 * ZERO is the identity for plus.
	 */
	public static final HeadlightRefreshWork ZERO=new HeadlightRefreshWork(0,0,0,0,0,0,0,0);
	public HeadlightRefreshWork {if(discoveryRays<0||candidates<0||blocks<0||modelQuads<0||testedPatches<0||patches<0||visibilityRays<0||nearBlocks<0)throw new IllegalArgumentException("Negative quota");}
	public static HeadlightRefreshWork of(VehicleLightingPolicy.MainQuota q){return new HeadlightRefreshWork(q.discoveryRays(),q.candidates(),q.blocks(),q.modelQuads(),q.testedPatches(),q.patches(),q.visibilityRays(),q.nearBlocks());}
	/**
	 * A coverage quota costs its base plus its detail quota.
	 */
	public static HeadlightRefreshWork of(VehicleLightingPolicy.CoverageQuota q){return of(q.base()).plus(of(q.detail()));}
	public static HeadlightRefreshWork of(VehicleLightingPolicy.MainBudget q){return new HeadlightRefreshWork(q.discoveryRays(),q.candidates(),q.blocks(),q.modelQuads(),q.testedPatches(),q.patches(),q.visibilityRays(),q.nearBlocks());}
	/**
	 * addExact makes an overflowing component throw ArithmeticException instead of wrapping.
	 */
	public HeadlightRefreshWork plus(HeadlightRefreshWork b){return new HeadlightRefreshWork(Math.addExact(discoveryRays,b.discoveryRays),Math.addExact(candidates,b.candidates),Math.addExact(blocks,b.blocks),Math.addExact(modelQuads,b.modelQuads),Math.addExact(testedPatches,b.testedPatches),Math.addExact(patches,b.patches),Math.addExact(visibilityRays,b.visibilityRays),Math.addExact(nearBlocks,b.nearBlocks));}
	/**
	 * Every component must be at or below the argument's, so a single excess component, such as
	 * blocks 5 against 4, fails the whole check.
	 */
	public boolean fits(HeadlightRefreshWork b){return discoveryRays<=b.discoveryRays&&candidates<=b.candidates&&blocks<=b.blocks&&modelQuads<=b.modelQuads&&testedPatches<=b.testedPatches&&patches<=b.patches&&visibilityRays<=b.visibilityRays&&nearBlocks<=b.nearBlocks;}
}
