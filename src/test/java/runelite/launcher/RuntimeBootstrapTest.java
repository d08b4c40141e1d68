/*
 * Tests RuntimeBootstrap's install, extract and version checks against a local HTTPS proxy started
 * from stubs/GitHubReleases.java. That proxy serves files from the shared served folder as if they
 * came from github.com. serveRuntime builds a tar.gz holding a script that reports Java 21.0.5,
 * records its SHA-256 and routes the JVM's https traffic through the proxy. Each install test
 * first calls pin to write runtime21.properties, and stopStub kills the proxy and deletes that
 * file.
 */
package runelite.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static runelite.launcher.Launcher.KRYPTIC_HOME;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeBootstrapTest {
	/**
	 * This is the java of the JVM running the tests; LauncherIT imports it.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	/**
	 * One static folder is shared by all tests and holds the archive, the script and the proxy's
	 * github.p12.
	 */
	@TempDir
	static Path served;
	static Process stub;
	static Path properties;
	static String sha256;

	/** A stand-in java that answers -version with the given version and otherwise runs the command. */
	static Path javaScript(Path file, String version, String otherwise) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, "#!/bin/sh\nif [ \"$1\" = -version ]; then echo 'openjdk version \"" + version
			+ "\"' >&2; exit 0; fi\n" + otherwise + "\n");
		assertTrue(file.toFile().setExecutable(true));
		return file;
	}

	static Path tarGz(Path file, TarArchiveEntry entry, byte[] content) throws IOException {
		try (TarArchiveOutputStream output = new TarArchiveOutputStream(
			new GzipCompressorOutputStream(Files.newOutputStream(file)))) {
			// The size must be set before putArchiveEntry because the tar header records it.
			entry.setSize(content.length);
			output.putArchiveEntry(entry);
			output.write(content);
			output.closeArchiveEntry();
		}
		return file;
	}

	@BeforeAll
	static void serveRuntime() throws Exception {
		// Without a kryptic.home property in this JVM, this is the real .kryptic folder under the
		// user's home.
		Files.createDirectories(KRYPTIC_HOME.toPath());
		TarArchiveEntry java = new TarArchiveEntry("jdk-21-test/bin/java");
		// The 0755 mode keeps the extracted java executable so validJava can run it.
		java.setMode(0755);
		Path archive = tarGz(served.resolve("runtime.tar.gz"), java,
			Files.readAllBytes(javaScript(served.resolve("script/java"), "21.0.5", "")));
		// %064x pads with leading zeros to the 64 digits sha256Required produces, and the signum 1
		// keeps the BigInteger non-negative.
		sha256 = String.format("%064x",
			new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive))));
		// Port 0 asks for a free port; the proxy's first stdout line ends with that port after the
		// last space.
		stub = new ProcessBuilder(JAVA, "stubs/GitHubReleases.java", served.toString(), "0")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String listening = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// The proxy properties send https through the local proxy, and the trust store is the
		// keytool-made PKCS12, so its github.com certificate is accepted.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", listening.substring(listening.lastIndexOf(' ') + 1));
		System.setProperty("javax.net.ssl.trustStore", served.resolve("github.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Test classes come first on the class path: this file stands in for the shipped one.
		properties = Paths.get(RuntimeBootstrapTest.class.getProtectionDomain().getCodeSource().getLocation()
			.toURI()).resolve("runtime21.properties");
	}

	@AfterAll
	static void stopStub() throws IOException {
		stub.destroy();
		Files.deleteIfExists(properties);
	}

	/**
	 * Writes the URL and hash keys for this platform, then returns the install root under
	 * KRYPTIC_HOME. The proxy serves runtime.tar.gz because it is the URL's last path segment.
	 */
	static Path pin(String hash) throws Exception {
		String platform = RuntimeBootstrap.platform();
		Files.writeString(properties, platform + ".url=https://github.com/adoptium/temurin21-binaries/releases/"
			+ "download/test/runtime.tar.gz\n" + platform + ".sha256=" + hash + "\n");
		return KRYPTIC_HOME.toPath().resolve("runtime21");
	}

	static void assertNoTemporaryFiles(Path root) throws IOException {
		try (Stream<Path> files = Files.list(root)) {
			// Work files starting with ".java21-" must be gone after both a successful and a
			// refused install.
			assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith(".java21-")));
		}
	}

	@Test
	void installDownloadsVerifiesAndInstallsPinnedRuntime() throws Exception {
		Path root = pin(sha256);
		Path java = RuntimeBootstrap.install();
		// The runtime is installed under a folder named after the pinned hash.
		assertEquals(root.resolve(sha256).resolve("bin").resolve("java"), java);
		assertTrue(RuntimeBootstrap.validJava(java));
		assertNoTemporaryFiles(root);
	}

	@Test
	void installRefusesDownloadWithOtherChecksum() throws Exception {
		// A pin that differs from the served archive's hash must make install throw.
		String other = "0".repeat(64);
		Path root = pin(other);
		IOException refused = assertThrows(IOException.class, RuntimeBootstrap::install);
		assertTrue(refused.getMessage().contains("checksum verification failed"), refused.getMessage());
		// Nothing may be left under the rejected hash.
		assertFalse(Files.exists(root.resolve(other)));
		assertNoTemporaryFiles(root);
	}

	@Test
	void extractRefusesEntriesOutsideDestination(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("climb.zip");
		try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Each archive below tries to reach outside destination: a zip entry "../x", a tar
			// symlink to "../../outside", and a tar entry kept as "../x".
			output.putNextEntry(new ZipEntry("../x"));
		}
		TarArchiveEntry link = new TarArchiveEntry("jdk/lib", TarConstants.LF_SYMLINK);
		link.setLinkName("../../outside");
		Path linked = tarGz(dir.resolve("link.tar.gz"), link, new byte[0]);
		Path climb = tarGz(dir.resolve("climb.tar.gz"), new TarArchiveEntry("../x", true), new byte[1]);
		Path destination = dir.resolve("out");
		assertThrows(IOException.class, () -> RuntimeBootstrap.extract(zip, destination, true));
		assertThrows(IOException.class, () -> RuntimeBootstrap.extract(climb, destination, false));
		assertThrows(IOException.class, () -> RuntimeBootstrap.extract(linked, destination, false));
	}

	@Test
	void versionRules(@TempDir Path dir) throws Exception {
		// The old 1.x form yields its second number, a bare "21" parses as 21, and text that does
		// not parse yields 0.
		assertEquals(8, RuntimeBootstrap.major("1.8.0_392"));
		assertEquals(17, RuntimeBootstrap.major("17.0.2"));
		assertEquals(21, RuntimeBootstrap.major("21"));
		assertEquals(0, RuntimeBootstrap.major("abc"));
		// A script reporting 17.0.2 is rejected and one reporting 21.0.5 is accepted.
		assertFalse(RuntimeBootstrap.validJava(javaScript(dir.resolve("17/java"), "17.0.2", "")));
		assertTrue(RuntimeBootstrap.validJava(javaScript(dir.resolve("21/java"), "21.0.5", "")));
	}
}
