package standin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/** Starts a fresh game through the loader in a temporary folder, feeds it console lines, returns what it printed. */
public final class Game {
	private Game() {
	}

	public static String run(String... lines) throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("game");
		try {
			Path java = Path.of(System.getProperty("java.home"), "bin", "java");
			Process p = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
				"standin.launch.Main", dir.resolve("run").toString())
				.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile()).start();
			try (Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
				for (String line : lines) in.write(line + "\n");
			}
			boolean ended = p.waitFor(2, TimeUnit.MINUTES);
			if (!ended) p.destroyForcibly().waitFor();
			String out = Files.readString(dir.resolve("stdout.txt"));
			if (!ended || p.exitValue() != 0) {
				throw new AssertionError((ended ? "game exited with " + p.exitValue() : "game timed out") + "\n" + out + Files.readString(dir.resolve("stderr.txt")));
			}
			return out;
		} finally {
			try (var files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
