// Stand-in for GitHub's release download host (github.com), which these machines cannot reach.
// Run: java stubs/GitHubReleases.java <folder> <port> (port 0 takes a free one; it prints the port).
// An HTTPS proxy on loopback: it answers CONNECT, speaks TLS in the tunnel with a github.com
// certificate that keytool makes at its start in <folder>/github.p12 (password changeit; the
// launcher's trust store), and answers each GET with the file of <folder> named by the last part of
// the path, else 404.
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class GitHubReleases {
	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args[0]);
		Path store = folder.resolve("github.p12");
		char[] password = "changeit".toCharArray();
		Files.deleteIfExists(store);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
			"-alias", "github", "-keyalg", "RSA", "-dname", "CN=github.com", "-ext", "SAN=dns:github.com",
			"-validity", "2").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the certificate.");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream input = Files.newInputStream(store)) {
			keys.load(input, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Listening on port " + server.getLocalPort());
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client, tls, folder)).start();
			}
		}
	}

	static void serve(Socket client, SSLContext tls, Path folder) {
		try (Socket plain = client) {
			if (!head(plain.getInputStream()).startsWith("CONNECT ")) {
				reply(plain.getOutputStream(), "405 Method Not Allowed", new byte[0]);
				return;
			}
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true)) {
				tunnel.setUseClientMode(false);
				String path = head(tunnel.getInputStream()).split(" ")[1];
				// Only the last path part picks the file. github.com instead answers release
				// downloads with a redirect to another host.
				Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
				if (Files.isRegularFile(file)) {
					reply(tunnel.getOutputStream(), "200 OK", Files.readAllBytes(file));
				} else {
					reply(tunnel.getOutputStream(), "404 Not Found", new byte[0]);
				}
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("Request failed: " + e);
		}
	}

	static String head(InputStream input) throws IOException {
		StringBuilder head = new StringBuilder();
		int read;
		while (head.indexOf("\r\n\r\n") < 0 && (read = input.read()) != -1) {
			head.append((char) read);
		}
		return head.toString();
	}

	static void reply(OutputStream output, String status, byte[] body) throws IOException {
		output.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
			.getBytes(StandardCharsets.US_ASCII));
		output.write(body);
		output.flush();
	}
}
