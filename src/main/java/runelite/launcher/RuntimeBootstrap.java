/*
 * Makes sure the launcher runs on Java 21 or newer, by relaunching its own JAR under a Java 21+
 * executable when the current JVM is older. handover drives the flow. findInstalled gathers
 * candidate executables in priority order, and validJava probes each one with "-version". If none
 * passes, install takes a file lock, downloads the pinned archive and checks its SHA-256. It then
 * extracts the archive into a staging directory, with every entry name checked by safeEntry and
 * every size capped by copyEntry, and moves the single runtime found there to a directory named
 * after the hash. The child process is marked with a system property, so a child that is still
 * below 21 fails instead of relaunching again.
 */
package runelite.launcher;

import static runelite.launcher.Launcher.KRYPTIC_HOME;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import runelite.launcher.Launcher.SplashScreen;

/**
 * Holds only static methods; the private constructor blocks instances.
 */
final class RuntimeBootstrap {
	private RuntimeBootstrap() {
	}

	/**
	 * Returns false when the running JVM is already 21 or newer, so the caller keeps going in this
	 * process. Returns true once a child launcher has been started; the child is not waited for,
	 * so the caller is expected to stop. Needs the launcher to be running from a packaged JAR.
	 */
	static boolean handover(String mainClass, String[] args) throws Exception {
		// For example, "1.8" gives 8 and "17" gives 17; a missing property defaults to "0", which
		// counts as too old and forces a handover.
		int current = major(System.getProperty("java.specification.version", "0"));
		if (current >= 21) {
			return false;
		}
		// Only the relaunched child has this flag set, so a child that still reports an old
		// version stops here instead of spawning yet another launcher.
		if (Boolean.getBoolean("kryptic.runtime.handover")) {
			throw new IOException(
				"The selected Java runtime did not start Java 21. Please use the Kryptic setup installer.");
		}

		// The home directory must exist before validJava creates its temporary version files
		// inside it.
		Files.createDirectories(KRYPTIC_HOME.toPath());
		SplashScreen.stage(0, "Loading...", "Preparing Java 21.");
		Path runtime = findInstalled();
		if (runtime == null) {
			runtime = install();
		}

		// When run from a classes directory the code source location is not a regular file, so the
		// check below rejects it.
		File launcherJar = new File(RuntimeBootstrap.class.getProtectionDomain().getCodeSource()
			.getLocation().toURI());
		if (!launcherJar.isFile()) {
			throw new IOException("Automatic Java handover requires the packaged launcher JAR.");
		}
		List<String> command = new ArrayList<>();
		command.add(runtime.toString());
		for (String property : System.getProperties().stringPropertyNames()) {
			// Preserve explicitly configured Kryptic behaviour, but never the old launcher's JVM
			// location: the destination process must use the verified selection found above.
			if (property.startsWith("kryptic.")
				&& !property.equals("kryptic.java")
				&& !property.equals("kryptic.runtime.handover")) {
				command.add("-D" + property + "=" + System.getProperty(property));
			}
		}
		// This property lacks the kryptic. prefix, so it is forwarded separately.
		if (System.getProperty("java.awt.headless") != null) {
			command.add("-Djava.awt.headless=" + System.getProperty("java.awt.headless"));
		}
		command.add("-Dkryptic.home=" + KRYPTIC_HOME.getAbsolutePath());
		// The selected runtime is also the explicit candidate that the child's findInstalled tries
		// first.
		command.add("-Dkryptic.java=" + runtime);
		command.add("-Dkryptic.runtime.handover=true");
		command.add("-jar");
		command.add(launcherJar.getAbsolutePath());
		// The original arguments follow the JAR path, so the child's main method receives them
		// unchanged.
		Collections.addAll(command, args);

		new ProcessBuilder(command).inheritIO().start();
		// CREATE with APPEND keeps one line per handover across runs.
		Files.write(KRYPTIC_HOME.toPath().resolve("runtime-bootstrap.log"), ("Java "
			+ System.getProperty("java.version") + " -> verified Java 21+: " + runtime + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		SplashScreen.stop();
		return true;
	}

	/**
	 * Strips a legacy "1." prefix and takes the text before the first '.', ' ', '+', '_' or '-'.
	 * For example, "1.8.0_292" gives 8, "21.0.2+13" gives 21 and "21-ea" gives 21. Unparseable or
	 * empty text gives 0, which callers treat as too old.
	 */
	static int major(String version) {
		try {
			return Integer.parseInt(version.startsWith("1.")
				? version.substring(2).split("[. +_-]")[0]
				: version.split("[. +_-]")[0]);
		} catch (RuntimeException ignored) {
			return 0;
		}
	}

	/**
	 * Maps a runtime root directory to its launcher binary, bin/java or bin/java.exe.
	 */
	static Path executable(Path runtime) {
		return runtime.resolve("bin").resolve(isWindows() ? "java.exe" : "java");
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * Builds the key prefix looked up in runtime21.properties, such as "linux-x64" or
	 * "windows-aarch64". Throws when either the OS or the architecture is not recognised.
	 */
	static String platform() throws IOException {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		String osName = os.contains("win") ? "windows"
			: os.contains("mac") || os.contains("darwin") ? "mac"
				: os.contains("linux") ? "linux" : "";
		String archName = arch.equals("amd64") || arch.equals("x86_64") ? "x64"
			: arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "";
		if (archName.isEmpty() && osName.equals("windows")
			&& System.getenv("PROCESSOR_ARCHITEW6432") != null) {
			// A 32-bit process on 64-bit Windows: use the host architecture.
			archName = "x64";
		}
		if (osName.isEmpty() || archName.isEmpty()) {
			throw new IOException("Automatic Java 21 download is unavailable for " + os + "/" + arch
				+ ". Use the matching Kryptic setup installer.");
		}
		return osName + "-" + archName;
	}

	/**
	 * A LinkedHashSet keeps insertion order and drops duplicates, so the first candidate that
	 * validJava accepts wins. The priority is: the explicit property, the home folders,
	 * LOCALAPPDATA, JAVA_HOME, PATH, vendor install roots, and the private hash-named runtimes
	 * last. Returns an absolute executable path, or null when nothing qualifies.
	 */
	static Path findInstalled() throws Exception {
		Set<Path> candidates = new LinkedHashSet<>();
		String explicit = System.getProperty("kryptic.java");
		if (explicit != null && !explicit.trim().isEmpty()) {
			// Unlike the other sources, this property names the executable itself rather than a
			// runtime root.
			candidates.add(Paths.get(explicit));
		}
		Path home = KRYPTIC_HOME.toPath();
		candidates.add(executable(home.resolve("runtime")));
		candidates.add(executable(home.resolve("jre")));
		// Covers a macOS bundle layout, where the runtime root sits under Contents/Home.
		candidates.add(executable(home.resolve("jre/Contents/Home")));
		String local = System.getenv("LOCALAPPDATA");
		if (isWindows() && local != null) {
			candidates.add(executable(Paths.get(local, "Kryptic", "runtime")));
			candidates.add(executable(Paths.get(local, "Kryptic", "jre")));
		}
		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome != null && !javaHome.trim().isEmpty()) {
			try {
				candidates.add(executable(Paths.get(javaHome)));
			} catch (InvalidPathException ignored) {
			}
		}
		String path = System.getenv("PATH");
		if (path != null) {
			// The separator is quoted so the split matches it literally rather than as a regular
			// expression.
			for (String entry : path.split(Pattern.quote(File.pathSeparator))) {
				if (!entry.trim().isEmpty()) {
					try {
						candidates.add(Paths.get(entry).resolve(isWindows() ? "java.exe" : "java"));
					} catch (InvalidPathException ignored) {
					}
				}
			}
		}
		List<Path> installRoots = new ArrayList<>();
		if (isWindows()) {
			// Each Windows program-files root is paired with a fixed list of vendor folder names.
			for (String env : new String[] { "ProgramFiles", "ProgramW6432" }) {
				String root = System.getenv(env);
				if (root != null) {
					for (String vendor : new String[] { "Java", "Eclipse Adoptium", "BellSoft", "Microsoft" }) {
						installRoots.add(Paths.get(root, vendor));
					}
				}
			}
		} else {
			installRoots.add(Paths.get("/usr/lib/jvm"));
			installRoots.add(Paths.get("/Library/Java/JavaVirtualMachines"));
		}
		for (Path root : installRoots) {
			if (Files.isDirectory(root)) {
				try (DirectoryStream<Path> installs = Files.newDirectoryStream(root)) {
					int examined = 0;
					for (Path install : installs) {
						// Stops after 32 entries per root. Each rejected probe in validJava can
						// cost up to about 10 seconds, so this bounds the search.
						if (++examined > 32) {
							break;
						}
						candidates.add(executable(install));
						candidates.add(executable(install.resolve("Contents/Home")));
					}
				} catch (IOException ignored) {
				}
			}
		}

		// Staging and download leftovers start with '.', so the hash-name pattern below never
		// picks them up.
		Path privateJava = home.resolve("runtime21");
		if (Files.isDirectory(privateJava)) {
			try (DirectoryStream<Path> runtimes = Files.newDirectoryStream(privateJava)) {
				for (Path runtime : runtimes) {
					// Only directories named after a SHA-256 hash are completed installs.
					if (runtime.getFileName().toString().matches("[0-9a-f]{64}")) {
						candidates.add(executable(runtime));
					}
				}
			}
		}

		for (Path candidate : candidates) {
			if (validJava(candidate)) {
				return candidate.toAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Accepts only an existing executable file that runs "-version" within 8 seconds and exits
	 * with 0. Its combined output must fit in 8192 bytes and contain a quoted version whose major
	 * is at least 21, for example openjdk version "21.0.2".
	 */
	static boolean validJava(Path executable) throws Exception {
		if (!Files.isRegularFile(executable) || !Files.isExecutable(executable)) {
			return false;
		}
		// Probe javaw.exe through its console sibling java.exe.
		if (executable.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
			executable = executable.resolveSibling("java.exe");
			if (!Files.isRegularFile(executable)) {
				return false;
			}
		}
		// Output goes to a file rather than a pipe, so nothing has to be drained while waiting for
		// the process.
		Path output = Files.createTempFile(KRYPTIC_HOME.toPath(), ".java-version-", ".txt");
		Process process;
		try {
			process = new ProcessBuilder(executable.toString(), "-version").redirectErrorStream(true)
				.redirectOutput(output.toFile()).start();
		} catch (IOException unusable) {
			Files.deleteIfExists(output);
			return false;
		}
		try {
			if (!process.waitFor(8, TimeUnit.SECONDS)) {
				// After a timeout the process is killed and given up to 2 more seconds to exit
				// before finally deletes its output file.
				process.destroyForcibly();
				process.waitFor(2, TimeUnit.SECONDS);
				return false;
			}
			// The size cap is checked before the whole file is read into memory.
			if (process.exitValue() != 0 || Files.size(output) > 8192) {
				return false;
			}
			String text = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
			Matcher version = Pattern.compile("(?:openjdk|java) version \\\"([^\\\"]+)\\\"").matcher(text);
			return version.find() && major(version.group(1)) >= 21;
		} finally {
			Files.deleteIfExists(output);
		}
	}

	/**
	 * Reads the keys <platform>.sha256, <platform>.url and <platform>.zip, for example
	 * "linux-x64.sha256". A hash that is not 64 lowercase hex digits, or a URL outside the fixed
	 * release prefix, stops the install before anything is downloaded.
	 */
	static Path install() throws Exception {
		Properties runtimes = new Properties();
		try (InputStream input = RuntimeBootstrap.class.getResourceAsStream("/runtime21.properties")) {
			if (input == null) {
				throw new IOException("Java 21 download information is missing.");
			}
			runtimes.load(input);
		}
		String platform = platform();
		String expected = runtimes.getProperty(platform + ".sha256", "");
		String url = runtimes.getProperty(platform + ".url", "");
		// Accept only a pinned SHA-256 hash and the Adoptium release download path.
		if (!expected.matches("[0-9a-f]{64}")
			|| !url.startsWith("https://github.com/adoptium/temurin21-binaries/releases/download/")) {
			throw new IOException("No verified Java 21 download for " + platform);
		}

		Path root = KRYPTIC_HOME.toPath().resolve("runtime21");
		Files.createDirectories(root);
		// The runtime directory is named after the expected hash, so a new pinned hash installs
		// into a fresh directory that findInstalled recognises.
		Path finalDir = root.resolve(expected);
		// The lock file serialises installs between launchers. tryLock is polled every 500 ms for
		// up to 6 minutes, and an OverlappingFileLockException, raised when this JVM already holds
		// the lock, counts as busy.
		try (FileChannel lockChannel = FileChannel.open(root.resolve("install.lock"),
			StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			FileLock lock = null;
			long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(6);
			while (lock == null && System.nanoTime() < deadline) {
				try {
					lock = lockChannel.tryLock();
				} catch (OverlappingFileLockException ignored) {
				}
				if (lock == null) {
					SplashScreen.stage(0, "Loading...", "Another launcher is preparing Java 21.");
					Thread.sleep(500);
				}
			}
			if (lock == null) {
				throw new IOException("Timed out waiting for Java installation. Close the other launcher and retry.");
			}
			try {
				// Checked again after locking, because another launcher may have finished the
				// install while this one waited.
				if (validJava(executable(finalDir))) {
					return executable(finalDir);
				}
				// A directory that exists but fails the probe is reported, never overwritten.
				if (Files.exists(finalDir)) {
					throw new IOException("The private Java installation is damaged: " + finalDir);
				}

				// The download and staging paths live under the same root as the final directory,
				// so the later ATOMIC_MOVE stays on one file system.
				Path downloaded = Files.createTempFile(root, ".java21-", ".download");
				Path stage = Files.createTempDirectory(root, ".java21-stage-");
				try {
					SplashScreen.stage(0, "Loading...", "Downloading Java 21 (first launch only).");
					Launcher.awaitUpdate(() -> {
						Launcher.downloadToFile(url, downloaded,
							(read, written, total) -> SplashScreen.stage(0, 0.85, "Loading...",
								"Downloading Java 21.", written, total, true));
						return null;
					}, 300_000);
					// The whole archive is verified before extraction, so a mismatched download is
					// never unpacked.
					String actual = Launcher.sha256Required(downloaded);
					if (!expected.equals(actual)) {
						throw new IOException("Java 21 checksum verification failed; nothing was installed.");
					}
					SplashScreen.stage(0.9, "Loading...", "Installing verified Java 21.");
					extract(downloaded, stage,
						Boolean.parseBoolean(runtimes.getProperty(platform + ".zip")));
					Path found = null;
					// Depth 5 reaches bin/java at stage/x/bin/java and at
					// stage/x/Contents/Home/bin/java. found becomes the parent of bin, and a
					// second match aborts the install.
					try (Stream<Path> walk = Files.walk(stage, 5)) {
						Iterator<Path> matches = walk.filter(path -> path.getFileName().toString()
							.equals(isWindows() ? "java.exe" : "java")
							&& path.getParent().getFileName().toString().equals("bin")).iterator();
						if (matches.hasNext()) {
							found = matches.next().getParent().getParent();
						}
						if (matches.hasNext()) {
							throw new IOException("Unexpected multiple Java runtimes in download.");
						}
					}
					if (found == null || !validJava(executable(found))) {
						throw new IOException("Downloaded Java runtime could not run Java 21.");
					}
					// The atomic move makes the hash-named directory appear only when complete,
					// which is what findInstalled relies on.
					Files.move(found, finalDir, StandardCopyOption.ATOMIC_MOVE);
					return executable(finalDir);
				} finally {
					// Removes the archive and whatever is left in staging, whether the install
					// succeeded or failed.
					Files.deleteIfExists(downloaded);
					removeStage(stage);
				}
			} finally {
				lock.release();
			}
		}
	}

	/**
	 * Rejects names containing backslashes, names that normalise outside the destination such as
	 * "../x" or "a/../../x", and names that resolve to the destination itself such as "./". For
	 * example, "jdk/bin/java" gives destination/jdk/bin/java.
	 */
	static Path safeEntry(Path destination, String name) throws IOException {
		Path target = destination.resolve(name).normalize();
		if (name.contains("\\") || !target.startsWith(destination) || target.equals(destination)) {
			throw new IOException("Unsafe Java archive entry: " + name);
		}
		return target;
	}

	/**
	 * Unpacks a zip or a gzip tar. copyEntry caps each entry at 400 MiB, and the running total is
	 * checked against 600 MiB after every entry.
	 */
	static void extract(Path archive, Path destination, boolean zip) throws Exception {
		long totalBytes = 0;
		if (zip) {
			try (ZipInputStream input = new ZipInputStream(Files.newInputStream(archive))) {
				ZipEntry entry;
				while ((entry = input.getNextEntry()) != null) {
					Path target = safeEntry(destination, entry.getName());
					if (entry.isDirectory()) {
						Files.createDirectories(target);
					} else {
						Files.createDirectories(target.getParent());
						totalBytes += copyEntry(input, target);
					}
					if (totalBytes > 600L * 1024L * 1024L) {
						throw new IOException("Java archive is unexpectedly large.");
					}
				}
			}
		} else {
			try (TarArchiveInputStream input = new TarArchiveInputStream(
				new GzipCompressorInputStream(Files.newInputStream(archive)))) {
				// Symbolic links are created only after every other entry, with targets that must
				// be relative and resolve inside the destination. For example, jdk/lib/x pointing
				// to "../bin/java" resolves to destination/jdk/bin/java.
				Map<Path, String> links = new LinkedHashMap<>();
				TarArchiveEntry entry;
				while ((entry = input.getNextTarEntry()) != null) {
					Path target = safeEntry(destination, entry.getName());
					if (entry.isDirectory()) {
						Files.createDirectories(target);
					} else if (entry.isSymbolicLink()) {
						links.put(target, entry.getLinkName());
					} else if (entry.isFile()) {
						Files.createDirectories(target.getParent());
						totalBytes += copyEntry(input, target);
						// Any execute bit in the entry's mode makes the file executable for all
						// users, and a failure here aborts the install.
						if ((entry.getMode() & 0111) != 0 && !target.toFile().setExecutable(true, false)) {
							throw new IOException("Cannot enable Java executable: " + target);
						}
					} else {
						// Hard links, devices and other entry types are refused.
						throw new IOException("Unsupported Java archive entry: " + entry.getName());
					}
					if (totalBytes > 600L * 1024L * 1024L) {
						throw new IOException("Java archive is unexpectedly large.");
					}
				}
				for (Map.Entry<Path, String> link : links.entrySet()) {
					Path relative = Paths.get(link.getValue());
					Path resolved = link.getKey().getParent().resolve(relative).normalize();
					if (relative.isAbsolute() || !resolved.startsWith(destination)) {
						throw new IOException("Unsafe Java archive link.");
					}
					Files.createDirectories(link.getKey().getParent());
					Files.createSymbolicLink(link.getKey(), relative);
				}
			}
		}
	}

	private static long copyEntry(InputStream input, Path target) throws IOException {
		long copied = 0;
		// CREATE_NEW fails on an existing file, so a duplicate entry name aborts the extraction
		// instead of overwriting.
		try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
			byte[] buffer = new byte[32768];
			int read;
			while ((read = input.read(buffer)) != -1) {
				copied += read;
				if (copied > 400L * 1024L * 1024L) {
					throw new IOException("Java archive entry is unexpectedly large.");
				}
				output.write(buffer, 0, read);
			}
		}
		return copied;
	}

	/**
	 * Sorting in reverse order puts every child before its parent, so each directory is already
	 * empty when it is deleted, and the root goes last.
	 */
	private static void removeStage(Path root) throws IOException {
		try (Stream<Path> tree = Files.walk(root)) {
			Iterator<Path> paths = tree.sorted(Comparator.reverseOrder()).iterator();
			while (paths.hasNext()) {
				Files.deleteIfExists(paths.next());
			}
		}
	}
}
