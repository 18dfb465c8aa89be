// Stand-in for the game's front end: starts the game with the mods and runs console verbs from stdin or a script.
package standin.console;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Each input line is {@code <verb> [args]}; blank lines and lines starting with '#' are skipped. */
public final class Console {
	@FunctionalInterface
	public interface Verb {
		void run(String args) throws Exception;
	}

	private static final Map<String, Verb> VERBS = new TreeMap<>();
	private static PrintStream out = System.out;

	private Console() {
	}

	public static void verb(String name, Verb verb) {
		VERBS.put(name, verb);
	}

	/** One line of what the game shows. */
	public static void print(String line) {
		out.println(line);
	}

	public static void main(String[] args) throws Exception {
		out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		start();
		try (BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]))
			: new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) run(line);
		}
		GameVerbs.stop();
	}

	private static void start() {
		ClientVerbs.register();
		GameVerbs.register();
		var loader = FabricLoader.getInstance();
		print("loaded mods: " + loader.getAllMods().stream().filter(m -> !m.getMetadata().getId().equals("minecraft"))
			.map(m -> m.getMetadata().getId() + " " + m.getMetadata().getVersion().getFriendlyString())
			.collect(Collectors.joining(", ")));
		// Only the main and client entrypoints run here; Fabric Loader also calls each mod's
		// preLaunch entrypoints before the game starts, and those are never called.
		call("main", ModInitializer.class, ModInitializer::onInitialize);
		call("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
		GameVerbs.start();
		after();
	}

	private static <T> void call(String key, Class<T> type, Consumer<T> init) {
		for (EntrypointContainer<T> c : FabricLoader.getInstance().getEntrypointContainers(key, type)) {
			print("entrypoint " + key + ": " + c.getProvider().getMetadata().getId() + " " + c.getEntrypoint().getClass().getName());
			init.accept(c.getEntrypoint());
		}
	}

	public static void run(String line) {
		line = line.strip();
		if (line.isEmpty() || line.startsWith("#")) return;
		print("> " + line);
		String[] parts = line.split("\\s+", 2);
		Verb verb = VERBS.get(parts[0]);
		if (verb == null) {
			print("error: unknown verb " + parts[0]);
			return;
		}
		try {
			verb.run(parts.length > 1 ? parts[1] : "");
		} catch (Exception e) {
			print("error: " + e);
			e.printStackTrace();
		}
		after();
	}

	/** Hands over packets in flight and shows new messages; a failure there is printed like a verb's. */
	private static void after() {
		try {
			GameVerbs.after();
		} catch (RuntimeException e) {
			print("error: " + e);
			e.printStackTrace();
		}
	}
}
