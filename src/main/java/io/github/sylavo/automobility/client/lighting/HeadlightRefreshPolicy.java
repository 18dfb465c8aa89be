/*
 * Decides, for each frame, whether each owner's cached headlight result may be reused, refreshed
 * normally, or refreshed with a warmup or forced grant from the shared HeadlightRefreshLedger. Any
 * invalid input demotes the owner to a sticky legacy path. The constructor fixes a cohort of at
 * most 32 owners and gives each an evenly spaced phase. plan needs non-decreasing frame serials,
 * replays the stored Frame for a repeated serial, and keeps high-water marks of tick and time.
 * Callers then check Decision.allowsReuse against the actual frame before using a cache.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class HeadlightRefreshPolicy {
	/**
	 * LEGACY is for owners outside the initial cohort and LEGACY_STICKY for revoked ones. This
	 * includes an owner revoked during the same plan call, because the later branches re-read
	 * owner.legacy after reject.
	 */
	public enum Reason { LEGACY, LEGACY_STICKY, NORMAL_COLD, NORMAL_DUE, REUSE_PHASE, WARMUP, FORCED }
	public record Input(UUID owner, boolean eligible, boolean cached, Object cacheToken, long cachedEpoch, long requiredEpoch,
		double cachedAt, boolean normalAvailable, VehicleLightingPolicy.CoverageQuota quota) {
		public Input {
			// Converting the quota validates it up front: a negative component, or a base plus
			// detail sum that overflows, throws here rather than inside plan.
			Objects.requireNonNull(owner); Objects.requireNonNull(quota); HeadlightRefreshWork.of(quota);
			// A token must be present exactly when cached is true, because allowsReuse compares
			// tokens by reference.
			if (cached != (cacheToken != null)) throw new IllegalArgumentException("Exact present immutable cache identity required");
		}
	}
	public record Decision(Reason reason, long frameSerial, double plannedTime, Object cacheToken, long requiredEpoch, double deadline, HeadlightRefreshLedger.Grant grant) {
		/**
		 * Reuse holds only in the planned frame, at a finite time in [plannedTime, deadline), with
		 * the same cache object and an unchanged epoch; plannedTime is the frame's time and
		 * deadline the owner's due time.
		 */
		public boolean allowsReuse(long actualFrame, double actualTime, Object actualCache, long actualEpoch, boolean stillEligible) {
			return reason == Reason.REUSE_PHASE && stillEligible && actualEpoch == requiredEpoch && actualFrame == frameSerial && actualCache != null && actualCache == cacheToken && Double.isFinite(actualTime) && actualTime >= plannedTime && actualTime < deadline;
		}
	}
	public record Frame(long serial, long tick, double time, Map<UUID, Decision> decisions) { public Frame { decisions = Map.copyOf(decisions); } }
	/**
	 * phase is i/n of the sorted cohort; plan sets due to floor(cachedAt)+phase and adds one if
	 * that is not after cachedAt. With phase 0.25 and cachedAt 10.7, 10.25 becomes 11.25; with
	 * phase 0.75 it stays 10.75. legacy is set only by revoke, and nothing clears it.
	 */
	private static final class Owner { final double phase; boolean legacy; Owner(double phase){this.phase=phase;} }
	/**
	 * The high-water marks start at their minimum so the first valid clock passes, and they move
	 * only on a valid clock; last holds the latest Frame for serial checks and replays.
	 */
	private final Map<UUID, Owner> owners = new HashMap<>(); private final Map<UUID, String> firstRevocations = new LinkedHashMap<>(); private final HeadlightRefreshLedger ledger; private long tickHighWater = Long.MIN_VALUE; private double timeHighWater = Double.NEGATIVE_INFINITY; private Frame last;
	/**
	 * Phases are assigned after sorting, so they depend only on the set of ids; three owners get
	 * 0, 1/3 and 2/3. A duplicate id shrinks the distinct list and is rejected.
	 */
	public HeadlightRefreshPolicy(Collection<UUID> initialOwners, HeadlightRefreshWork warmupEnvelope, HeadlightRefreshWork forcedEnvelope){List<UUID> sorted=initialOwners.stream().sorted().distinct().toList(); if(sorted.size()!=initialOwners.size()||sorted.size()>32)throw new IllegalArgumentException("Unique initial cohort <=32"); for(int i=0;i<sorted.size();i++) owners.put(sorted.get(i),new Owner((double)i/sorted.size())); ledger=new HeadlightRefreshLedger(sorted,warmupEnvelope,forcedEnvelope);}
	/**
	 * Revoking an unknown id does nothing. For a known id only the first reason is kept, so the
	 * snapshot lists each owner once, in first-revocation order.
	 */
	public HeadlightRefreshLedger ledger(){return ledger;} public void revoke(UUID id){revoke(id,"EXPLICIT");} public void revoke(UUID id,String reason){Owner owner=owners.get(id); if(owner!=null){if(!owner.legacy)firstRevocations.put(id,reason); owner.legacy=true;}} public String revocationSnapshot(){return firstRevocations.toString();}
	/**
	 * reject folds the planning context into the reason, which survives only on the owner's first
	 * revocation; isLegacy treats ids outside the cohort as legacy.
	 */
	private void reject(Input input,String reason,long serial,long tick,double time,double due){revoke(input.owner,reason+" frame="+serial+" tick="+tick+" time="+time+" cachedAt="+input.cachedAt+" due="+due+" normal="+input.normalAvailable+" epochs="+input.cachedEpoch+"/"+input.requiredEpoch);} public boolean isLegacy(UUID id){Owner owner=owners.get(id); return owner==null||owner.legacy;}
	// Each owner is due at its own fractional phase after the cached tick; an epoch mismatch requests a forced refresh.
	public Frame plan(long serial,long tick,double time,List<Input> candidates){if(serial<0)throw new IllegalArgumentException("Negative frame serial"); if(last!=null&&serial==last.serial)return last; if(last!=null&&serial<last.serial)throw new IllegalArgumentException("Frame serial rollback"); if(candidates.size()>32)throw new IllegalArgumentException("Bounded selected fleet required"); ArrayList<Input> inputs=new ArrayList<>(candidates); inputs.sort(Comparator.comparing(Input::owner)); for(int i=1;i<inputs.size();i++)if(inputs.get(i-1).owner.equals(inputs.get(i).owner))throw new IllegalArgumentException("Duplicate source"); boolean clockValid=tick>=0&&Double.isFinite(time)&&time>=tick&&time<=tick+1.0&&time>=timeHighWater&&tick>=tickHighWater&&Math.abs((double)tick)<(double)(1L<<52); if(!clockValid){String reason="CLOCK_INVALID frame="+serial+" tick="+tick+" time="+time+" tickHwm="+tickHighWater+" timeHwm="+timeHighWater; owners.keySet().forEach(id->revoke(id,reason));}else{timeHighWater=time;tickHighWater=tick;} Map<UUID,Decision> decisions=new LinkedHashMap<>(); for(Input input:inputs){Owner owner=owners.get(input.owner); Decision decision; if(owner==null){decision=decision(Reason.LEGACY,input,Double.NaN,null);} else if(owner.legacy||!input.eligible||!clockValid){reject(input,"INELIGIBLE_OR_CLOCK",serial,tick,time,Double.NaN); decision=decision(Reason.LEGACY_STICKY,input,Double.NaN,null);} else if(!input.cached){if(!input.normalAvailable)reject(input,"COLD_NO_NORMAL",serial,tick,time,Double.NaN); decision=decision(owner.legacy?Reason.LEGACY_STICKY:Reason.NORMAL_COLD,input,Double.NaN,null);} else if(!Double.isFinite(input.cachedAt)||input.cachedAt>time){reject(input,"CACHE_TIME_INVALID",serial,tick,time,Double.NaN);decision=decision(Reason.LEGACY_STICKY,input,Double.NaN,null);} else if(input.cachedEpoch!=input.requiredEpoch){HeadlightRefreshLedger.Grant grant=ledger.forced(input.owner,serial,tick,input.requiredEpoch,input.quota); if(grant==null)reject(input,"FORCED_DENIED",serial,tick,time,Double.NaN); decision=decision(owner.legacy?Reason.LEGACY_STICKY:Reason.FORCED,input,Double.NaN,grant);} else {double due=Math.floor(input.cachedAt)+owner.phase; if(due<=input.cachedAt)due++; if(time<due&&time-input.cachedAt<=1)decision=decision(Reason.REUSE_PHASE,input,due,null);else if(input.normalAvailable)decision=decision(Reason.NORMAL_DUE,input,due,null);else{HeadlightRefreshLedger.Grant grant=Math.floor(input.cachedAt)==tick?ledger.warmup(input.owner,serial,input.requiredEpoch,input.quota):null; if(grant==null)reject(input,"DUE_NO_WORK_NO_WARMUP",serial,tick,time,due); decision=decision(owner.legacy?Reason.LEGACY_STICKY:Reason.WARMUP,input,due,grant);} } decisions.put(input.owner,decision);} Map<UUID,Decision> stamped=new LinkedHashMap<>(); decisions.forEach((id,d)->stamped.put(id,new Decision(d.reason,serial,time,d.cacheToken,d.requiredEpoch,d.deadline,d.grant))); last=new Frame(serial,tick,time,stamped);return last;}
	/**
	 * Decisions start with serial Long.MIN_VALUE and a NaN planned time, and plan overwrites both
	 * with the frame's values before storing the frame. deadline is NaN except on the due-time
	 * paths.
	 */
	private static Decision decision(Reason reason,Input input,double due,HeadlightRefreshLedger.Grant grant){return new Decision(reason,Long.MIN_VALUE,Double.NaN,input.cacheToken,input.requiredEpoch,due,grant);}
}
