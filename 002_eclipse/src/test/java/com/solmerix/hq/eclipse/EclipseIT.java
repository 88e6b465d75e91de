package com.solmerix.hq.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.stubs.BackendStub;
import com.solmerix.hq.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's jobs in a real Eclipse 4.26 assembled from Debian's packages, with the feature
 * installed from the update site and the backend stand-in running. A test driver bundle installed
 * beside it acts as the user; this side signs in through the backend's page and reads the logs.
 */
class EclipseIT {

	private static final Path REPO = Paths.get(System.getProperty("repo.root")).toAbsolutePath().normalize();
	private static final Path TARGET = REPO.resolve("002_eclipse/target");
	private static final Path ROOT = TARGET.resolve("ide-root");
	private static final Path WORKSPACE = TARGET.resolve("ide-workspace");
	private static final Path DAEMON_LOG = ROOT.resolve("daemon/solmerix-daemon.log");
	private static final Path DRIVER_LOG = ROOT.resolve("driver.log");
	private static final List<Process> started = new ArrayList<>();
	private static BackendStub backend;

	@Test
	void pluginInstallsDaemonTracksEditsAndDrivesTasksInTheIde() throws Exception {
		String backendUrl = System.getProperty("backend.url");
		backend = new BackendStub(URI.create(backendUrl).getPort(), Paths.get(System.getProperty("backend.dir")), "FULL_SUITE", true);
		deleteTree(ROOT);
		deleteTree(WORKSPACE);

		Process assemble = host("assemble", TARGET.resolve("driver-src").toString(), "com.solmerix.hq.eclipse.testdriver.feature.feature.group")
				.redirectOutput(TARGET.resolve("ide-assemble.log").toFile()).start();
		assertTrue(assemble.waitFor(15, TimeUnit.MINUTES) && assemble.exitValue() == 0, "assembling the IDE failed, see ide-assemble.log");

		String display = freeDisplay();
		started.add(new ProcessBuilder("Xvfb", display, "-screen", "0", "1600x1000x24", "-nolisten", "tcp")
				.redirectErrorStream(true).redirectOutput(TARGET.resolve("xvfb.log").toFile()).start());
		ProcessBuilder ide = host("launch").redirectOutput(TARGET.resolve("ide.log").toFile());
		ide.environment().put("DISPLAY", display);
		ide.environment().put("IDE_WORKSPACE", WORKSPACE.toString());
		ide.environment().put("IDE_VMARGS", "-Dcom.solmerix.hq.root=" + ROOT);
		started.add(ide.start());

		// early start-up: phone home, the daemon downloaded, started and connected
		waitFor(() -> read(DAEMON_LOG).contains("connect ide=Eclipse"), 180);
		String workspaceHash = CommonUtil.toMD5(WORKSPACE.toFile().getCanonicalPath());
		assertTrue(read(DAEMON_LOG).contains("connect ide=Eclipse pid=" + started.get(1).pid() + " workspace=" + workspaceHash + " backend=" + backendUrl), read(DAEMON_LOG));

		// sign in as a person would, on the backend's page, which hands the token to the IDE
		assertTrue(signIn(), "sign-in page could not reach the IDE");

		waitFor(() -> read(DRIVER_LOG).contains("done") || read(DRIVER_LOG).contains("failed"), 300);
		String driver = read(DRIVER_LOG);
		String daemon = read(DAEMON_LOG);
		assertTrue(driver.endsWith("done\n"), driver + daemon);
		String file = WORKSPACE.resolve("demo/Main.java").toUri().toString().replace("file:///", "file:/");
		assertTrue(daemon.contains("trackEvent file=" + file + " fileType=app event=browsing"), daemon);
		assertTrue(daemon.contains("trackEvent file=" + file + " fileType=app event=coding"), daemon);
		String renamed = WORKSPACE.resolve("demo/Renamed.java").toUri().toString().replace("file:///", "file:/");
		assertTrue(daemon.contains("trackEvent file=" + renamed + " fileType=app event=browsing"), daemon);
		assertTrue(driver.contains("ok enabled with an empty name: false"), driver);
		assertTrue(daemon.contains("getTaskResponse name=Write docs project=billing"), daemon);
		assertEquals(2, daemon.split("getTaskResponse name=Write docs", -1).length - 1, daemon);
		String test = WORKSPACE.resolve("calc/src/CalcTest.java").toUri().toString().replace("file:///", "file:/");
		assertTrue(daemon.contains("trackEvent file=" + test + " fileType=test event=debugging"), daemon);
		assertEquals(2, daemon.split(" event=testing", -1).length - 1, daemon);
		assertTrue(daemon.contains("getTaskResponse name=Review docs"), daemon);
		assertTrue(daemon.contains("endTask name=Review docs"), daemon);
		assertEquals(2, daemon.split("started version=", -1).length - 1, daemon);
		assertEquals(2, daemon.split("connect ide=Eclipse", -1).length - 1, daemon);
	}

	private static boolean signIn() throws IOException {
		for (int port = 16721; port < 16731; port++) {
			HttpURLConnection connection = (HttpURLConnection) URI.create(System.getProperty("backend.url") + "/auth/daemon?port=" + port).toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.getOutputStream().write("name=Ann+Dev&email=ann%40example.com".getBytes(StandardCharsets.UTF_8));
			if (connection.getResponseCode() == 200) {
				return true;
			}
		}
		return false;
	}

	private static ProcessBuilder host(String... args) {
		List<String> command = new ArrayList<>(List.of("bash", REPO.resolve("ide/eclipse-host.sh").toString()));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("ECLIPSE_HOST_DIR", TARGET.resolve("eclipse-host").toString());
		return builder;
	}

	private static String freeDisplay() {
		for (int n = 90; n < 120; n++) {
			if (!new File("/tmp/.X" + n + "-lock").exists()) {
				return ":" + n;
			}
		}
		throw new IllegalStateException("no free X display");
	}

	private static String read(Path file) {
		try {
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out; daemon log:\n" + read(DAEMON_LOG) + "\ndriver log:\n" + read(DRIVER_LOG));
			Thread.sleep(500);
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (var paths = Files.walk(dir)) {
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@AfterAll
	static void stopAll() throws Exception {
		for (int i = started.size() - 1; i >= 0; i--) {
			Process process = started.get(i);
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
			process.waitFor(20, TimeUnit.SECONDS);
		}
		for (String line : read(ROOT.resolve("daemon/.runtime")).split("\n")) {
			if (line.startsWith("pid=")) {
				ProcessHandle.of(Long.parseLong(line.substring(4).trim())).ifPresent(ProcessHandle::destroy);
			}
		}
		if (backend != null) {
			backend.stop();
		}
	}
}
