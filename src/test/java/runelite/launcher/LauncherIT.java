/*
 * Runs the packaged JAR in a child JVM and checks both outcomes. The first test points it at an
 * executable script that claims Java 21 and records the arguments it was started with. The second
 * test sets the handover flag up front and expects exit code 1.
 */
package runelite.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static runelite.launcher.RuntimeBootstrapTest.JAVA;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged JAR as a user starts it, on the Java older than 21 that runs the tests. */
class LauncherIT {
	/**
	 * The path resolves against the working directory, so the JAR must already be packaged under
	 * target.
	 */
	static final String JAR = Paths.get("target", "kryptic-launcher.jar").toAbsolutePath().toString();

	@Test
	void handsOverToInstalledJava21(@TempDir Path home) throws Exception {
		Path script = RuntimeBootstrapTest.javaScript(home.resolve("jdk/bin/java"), "21.0.5",
			"printf '%s\\n' \"$@\" > \"$0.tmp\" && mv \"$0.tmp\" \"$0.args\"");
		Process old = new ProcessBuilder(JAVA, "-Djava.awt.headless=true", "-Dkryptic.home=" + home,
			"-Dkryptic.java=" + script, "-Dkryptic.world=2", "-jar", JAR, "a", "b c").inheritIO().start();
		assertEquals(0, old.waitFor());
		Path args = Paths.get(script + ".args");
		// Polls for up to 100 × 100 ms, ten seconds, because the child may write after the
		// launcher has already exited.
		for (int i = 0; i < 100 && !Files.exists(args); i++) {
			Thread.sleep(100);
		}
		List<String> recorded = Files.readAllLines(args);
		assertTrue(recorded.containsAll(List.of("-Dkryptic.home=" + home, "-Dkryptic.java=" + script,
			"-Dkryptic.runtime.handover=true", "-Dkryptic.world=2")), recorded.toString());
		// The JAR and the user arguments must follow -jar unchanged, with "b c" kept as one
		// argument.
		assertEquals(List.of(JAR, "a", "b c"), recorded.subList(recorded.indexOf("-jar") + 1, recorded.size()));
		// The kryptic.java property must be passed on exactly once.
		assertEquals(1, recorded.stream().filter(arg -> arg.startsWith("-Dkryptic.java=")).count());
		assertTrue(Files.readString(home.resolve("runtime-bootstrap.log")).contains(script.toString()));
	}

	@Test
	void refusesToHandOverTwice(@TempDir Path home) throws Exception {
		Process relaunched = new ProcessBuilder(JAVA, "-Djava.awt.headless=true", "-Dkryptic.home=" + home,
			"-Dkryptic.runtime.handover=true", "-jar", JAR).start();
		String error = new String(relaunched.getErrorStream().readAllBytes());
		assertEquals(1, relaunched.waitFor());
		assertTrue(error.contains("did not start Java 21"), error);
	}
}
