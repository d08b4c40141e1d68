/*
 * Starts the launcher, hands control to RuntimeBootstrap.handover, and maps the outcome to an exit
 * code: 0 when handover returns normally, 1 with the exception message on standard error. It also
 * holds helpers used elsewhere. downloadToFile streams an HTTP body into a file while reporting
 * progress, awaitUpdate bounds a task with a timeout on a daemon thread, and sha256Required hashes
 * a file to hex. SplashScreen keeps its window state in static fields that are only touched inside
 * invokeLater, so they stay on the Swing event thread.
 */
package runelite.launcher;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public final class Launcher {
	/**
	 * The kryptic.home system property overrides the default of .kryptic under the user's home,
	 * which lets each test run point it at a temporary folder.
	 */
	static final File KRYPTIC_HOME = new File(System.getProperty("kryptic.home",
		System.getProperty("user.home") + File.separator + ".kryptic"));

	private Launcher() {
	}

	public static void main(String[] args) {
		try {
			// A false result means this JVM stays the launcher, so it reports the Java it runs on
			// and closes the splash itself.
			if (!RuntimeBootstrap.handover(Launcher.class.getName(), args)) {
				System.out.println("Kryptic launcher running on Java " + System.getProperty("java.version")
					+ " at " + System.getProperty("java.home") + ".");
				SplashScreen.stop();
			}
			// System.exit ends the JVM even while the Swing event thread, started by any splash
			// call, is still alive.
			System.exit(0);
		} catch (Exception e) {
			// The splash is closed before exiting so no window is left behind; the exit code 1 and
			// stderr message are what LauncherIT checks.
			SplashScreen.stop();
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	@FunctionalInterface
	interface DownloadListener {
		/**
		 * read is the size of the chunk just written, written is the running total, and total is
		 * the Content-Length, or -1 when the server sent none.
		 */
		void progress(int read, long written, long total);
	}

	static void downloadToFile(String url, Path target, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		try {
			int status = connection.getResponseCode();
			// Any status outside 200–299 fails before the target is opened, so a 404 leaves no
			// file behind; for example 404 / 100 = 4.
			if (status / 100 != 2) {
				throw new IOException("Download failed with HTTP status " + status + ".");
			}
			// With an unknown length this is -1, which SplashScreen.stage treats as no known
			// total.
			long total = connection.getContentLengthLong();
			try (InputStream input = connection.getInputStream();
				OutputStream output = Files.newOutputStream(target)) {
				byte[] buffer = new byte[32768];
				long written = 0;
				int read;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
					written += read;
					listener.progress(read, written, total);
				}
			}
		} finally {
			// The connection is disconnected in finally, so it is also released when the status
			// check or the copy throws.
			connection.disconnect();
		}
	}

	/**
	 * Waits up to timeoutMillis for the task and rethrows its own failure unwrapped instead of as
	 * an ExecutionException. The thread is a daemon, so a task that ignores the cancel interrupt
	 * cannot keep the JVM alive.
	 */
	static <T> T awaitUpdate(Callable<T> task, long timeoutMillis) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Thread thread = new Thread(future, "Kryptic download");
		thread.setDaemon(true);
		thread.start();
		try {
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			// Any cause that is not an Exception is rethrown as an Error.
			throw (Error) e.getCause();
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new IOException("The download timed out.");
		}
	}

	/**
	 * Reads the file in 32 KiB chunks and returns 64 lowercase hex digits; %02x on a byte keeps
	 * two digits, so -1 gives "ff" and 10 gives "0a".
	 */
	static String sha256Required(Path file) throws IOException {
		try (InputStream input = Files.newInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[32768];
			int read;
			while ((read = input.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException is wrapped so callers only handle IOException.
			throw new IOException("SHA-256 is unavailable.", e);
		}
	}

	static final class SplashScreen {
		private static JWindow window;
		private static JLabel actionLabel;
		private static JLabel subActionLabel;
		private static JProgressBar progressBar;

		private SplashScreen() {
		}

		/**
		 * The window is built on the first call after start or stop; progress runs from 0 to 1 and
		 * is scaled onto the 0–1000 bar, so 0.25 sets 250. In headless mode nothing is queued.
		 */
		static void stage(double progress, String action, String subAction) {
			if (GraphicsEnvironment.isHeadless()) {
				return;
			}
			SwingUtilities.invokeLater(() -> {
				if (window == null) {
					actionLabel = new JLabel();
					subActionLabel = new JLabel();
					progressBar = new JProgressBar(0, 1000);
					JPanel panel = new JPanel(new GridLayout(3, 1, 0, 6));
					panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
					panel.add(actionLabel);
					panel.add(subActionLabel);
					panel.add(progressBar);
					window = new JWindow();
					window.add(panel);
					window.setSize(380, 110);
					window.setLocationRelativeTo(null);
					window.setVisible(true);
				}
				actionLabel.setText(action);
				subActionLabel.setText(subAction);
				progressBar.setValue((int) (progress * 1000));
			});
		}

		static void stage(double start, double end, String action, String subAction, long done, long total,
			boolean mib) {
			// This maps done/total into the range start..end. For example, start 0.2, end 0.8 and
			// 50 of 100 give 0.5. A total of 0 or -1 stays at start.
			double progress = total > 0 ? start + (end - start) * done / total : start;
			String amount = mib
				? String.format(Locale.ROOT, "%.1f of %.1f MiB", done / 1048576.0, total / 1048576.0)
				: done + " of " + total;
			stage(progress, action, subAction + " " + amount);
		}

		static void stop() {
			if (GraphicsEnvironment.isHeadless()) {
				return;
			}
			SwingUtilities.invokeLater(() -> {
				if (window != null) {
					window.dispose();
					// Clearing the field lets a later stage call build a fresh window.
					window = null;
				}
			});
		}
	}
}
