/*
 * Runs the game in a child JVM on the test class path, writes the script lines to its standard
 * input, and returns its standard output from a file. The no-folder run uses a temporary folder
 * and deletes it afterwards. The Path overloads keep the game in dir/run, so later calls continue
 * from earlier ones. A timeout or a non-zero exit fails with both output files in the message.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts a fresh game through the loader in a temporary folder, feeds it console lines, returns what it printed. */
public final class Game {
	private Game() {
	}

	public static String run(String... lines) throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("game");
		try {
			return run(dir, lines);
		} finally {
			try (var files = Files.walk(dir)) {
				// Reverse path order deletes files before the folders that hold them; the boolean
				// result of delete is ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** The same in a folder the caller keeps: the game folder is {@code dir/run}, so a second run there starts where the first ended. */
	public static String run(Path dir, String... lines) throws IOException, InterruptedException {
		return run(dir, List.of(), lines);
	}

	/** The same with more class path entries, e.g. another mod's jar. */
	public static String run(Path dir, List<Path> classPath, String... lines) throws IOException, InterruptedException {
		Path java = Path.of(System.getProperty("java.home"), "bin", "java");
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (Path entry : classPath) cp.append(File.pathSeparator).append(entry);
		// Output goes to files rather than pipes, so a large transcript cannot block the child
		// while the parent only waits.
		Process p = new ProcessBuilder(java.toString(), "-cp", cp.toString(),
			"standin.launch.Main", dir.resolve("run").toString())
			.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile()).start();
		// Closing the writer ends the child's input after the last line; the game must then exit
		// by itself within the wait below.
		try (Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line : lines) in.write(line + "\n");
		}
		// After two minutes a hung game is killed and waited for, so the output files are complete
		// before they are read.
		boolean ended = p.waitFor(2, TimeUnit.MINUTES);
		if (!ended) p.destroyForcibly().waitFor();
		String out = Files.readString(dir.resolve("stdout.txt"));
		// ended is tested first, so exitValue is only called on a process that has finished.
		if (!ended || p.exitValue() != 0) {
			throw new AssertionError((ended ? "game exited with " + p.exitValue() : "game timed out") + "\n" + out + Files.readString(dir.resolve("stderr.txt")));
		}
		return out;
	}
}
