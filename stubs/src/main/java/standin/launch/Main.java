// Stand-in for Fabric Loader's launcher: finds the mods, sets up Mixin, then starts the console in the GameClassLoader.
package standin.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/** {@code java -cp <class path> standin.launch.Main <gameDir> [scriptFile]} */
public final class Main {
	private static Path gameDir;

	private Main() {
	}

	public static Path gameDir() {
		return gameDir;
	}

	public static void main(String[] args) throws Throwable {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: standin.launch.Main <gameDir> [scriptFile]");
			System.exit(2);
		}
		gameDir = Files.createDirectories(Path.of(args[0]).toAbsolutePath());
		MixinService.loader = new GameClassLoader(Main.class.getClassLoader());
		// Mixin takes the first services on the class path, maybe its own unusable one: name ours.
		System.setProperty("mixin.service", MixinService.class.getName());
		MixinBootstrap.init();
		// Always the client side here; Fabric's launcher sets the side from whether it runs a
		// client or a dedicated server.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (Mods.Mod mod : Mods.found()) for (String config : mod.mixinConfigs()) Mixins.addConfiguration(config);
		Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		phase.setAccessible(true);
		phase.invoke(null, MixinEnvironment.Phase.INIT);
		phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		MixinExtrasBootstrap.init();
		Thread.currentThread().setContextClassLoader(MixinService.loader);
		try {
			Class.forName("standin.console.Console", true, MixinService.loader).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		System.out.flush();
		System.exit(0);
	}
}
