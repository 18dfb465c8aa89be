/*
 * At client start, this asks the installation gate for its cached verdict, publishes it to
 * DirectRendererSupport and logs the reason. Only on admission does it start the direct feature
 * and register a supplier for its support observations. Any reflective, runtime or linkage failure
 * in that setup is reported as unavailable, tagged with the exception's simple name.
 */
package io.github.sylavo.automobility.client.lighting.direct.bootstrap;

import io.github.sylavo.automobility.client.lighting.DirectRendererSupport;

import java.lang.reflect.Method;

import net.fabricmc.api.ClientModInitializer;

public final class DirectBootstrap implements ClientModInitializer {
	@Override public void onInitializeClient(){
		DirectCompatibilityPolicy.Decision decision=DirectGate.installation();
		DirectRendererSupport.admission(decision.allowed(),decision.reason());
		System.out.println("[Automobility direct50] gate "+decision.reason());
		if(!decision.allowed())return;
		try{
			// The feature is loaded by name, so its classes are resolved only after admission.
			Class<?> type=Class.forName("io.github.sylavo.automobility.client.lighting.direct.DirectFeature",true,DirectBootstrap.class.getClassLoader());
			((ClientModInitializer)type.getDeclaredConstructor().newInstance()).onInitializeClient();
			Method observation=type.getMethod("supportObservation");
			// Each supplier call invokes the static supportObservation again, and reflection
			// errors are rethrown as IllegalStateException.
			DirectRendererSupport.observation(()->{try{return(DirectRendererSupport.Observation)observation.invoke(null);}catch(ReflectiveOperationException error){throw new IllegalStateException(error);}});
		}catch(ReflectiveOperationException|RuntimeException|LinkageError unavailable){
			DirectRendererSupport.unavailable("setup_failed:"+unavailable.getClass().getSimpleName());
			System.out.println("[Automobility direct50] backend unavailable; scalar retained: "+unavailable.getClass().getSimpleName());
		}
	}
}
