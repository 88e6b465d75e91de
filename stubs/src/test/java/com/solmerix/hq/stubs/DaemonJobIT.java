package com.solmerix.hq.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.IConstants;
import com.solmerix.hq.TestParticipant;
import com.solmerix.hq.auth.AuthenticationService;
import com.solmerix.hq.daemon.DaemonHandler.IDaemonTool.Command;
import com.solmerix.hq.daemon.DaemonService;
import com.solmerix.hq.events.EventsHandler;
import com.solmerix.hq.model.EventType;
import com.solmerix.hq.model.FileType;
import com.solmerix.hq.system.PhoneHomeService;
import com.solmerix.hq.system.SystemSetupService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon job, through the core wired as the plug-in wires it, against the backend stand-in and
 * the daemon stand-in that it serves.
 */
class DaemonJobIT {

	private static final Path LOG = IConstants.DAEMON_ROOT.resolve("solmerix-daemon.log");
	private static final Path SERVED = Paths.get(System.getProperty("backend.dir"));

	private static BackendStub backend;

	@TempDir
	Path temp;

	@Test
	void installsStartsConnectsTracksRestartsAndUpdates() throws Exception {
		backend = new BackendStub(0, SERVED, "FULL_SUITE", true);
		int port = backend.getPort();
		System.setProperty("hq.test.backend", backend.getBaseUrl());
		Object context = new Object();
		TestParticipant participant = TestParticipant.forContext(context);
		startServices(context);

		EventsHandler.forContext(context).handleEvent(new File("/work/app/src/Main.java"), FileType.app, EventType.coding);
		waitFor(() -> log().contains("trackEvent file=file:/work/app/src/Main.java fileType=app event=coding"));
		assertTrue(log().contains("connect ide=Test pid=" + ProcessHandle.current().pid() + " workspace=test-workspace backend=" + backend.getBaseUrl()
				+ " proxy=http://proxy.test:3128\n"));
		assertFalse(log().contains("secret"));
		assertTrue(Files.isExecutable(IConstants.LINUX_INSTALL_LOCATION.resolve("solmerix-daemon")));

		// restart: the old daemon is shut down and a new one started and connected
		String firstPid = runtime().getProperty("pid");
		perform(participant, Command.RESTART, 2);
		assertNotEquals(firstPid, runtime().getProperty("pid"));

		// a debug restart hands the trace property and the .ini's settings to the new daemon's JVM;
		// the plain restart after it does not keep the trace property
		perform(participant, Command.RESTART_DEBUG, 3);
		assertTrue(lastStarted().contains(".daemon.trace=log") && lastStarted().contains("-Xmx128m"), lastStarted());
		perform(participant, Command.RESTART, 4);
		assertFalse(lastStarted().contains(".daemon.trace=log"), lastStarted());
		assertTrue(lastStarted().contains("-Xmx128m"), lastStarted());

		// a newer version on the backend replaces the running one
		backend.stop();
		Path newer = archive(temp.resolve("newer"), "1.0.1");
		backend = new BackendStub(port, newer, "FULL_SUITE", true);
		waitFor(() -> log().contains("started version=1.0.1"));
		assertEquals("1.0.1", Files.readString(IConstants.LINUX_INSTALL_LOCATION.resolve("version")).trim());
		waitFor(() -> count(log(), "connect ide=Test") == 5);

		// an archive that does not match its published checksum is refused
		Files.list(newer.resolve("daemon")).forEach(file -> {
			try {
				Files.write(file, "corrupt".getBytes(), java.nio.file.StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		participant.getDaemonTool().perform(Command.REINSTALL);
		waitFor(() -> participant.failures.stream().anyMatch(f -> f.startsWith("Corrupt download retrieving the SolmeRix daemon; expected checksum")));
		assertEquals("1.0.1", Files.readString(IConstants.LINUX_INSTALL_LOCATION.resolve("version")).trim());
	}

	/** A command once the last start has ended; waits for the daemon it starts to connect and be ready. */
	private static void perform(TestParticipant participant, Command command, int connects) throws InterruptedException {
		waitFor(() -> participant.successes.get() >= connects - 1);
		participant.getDaemonTool().perform(command);
		waitFor(() -> count(log(), "connect ide=Test") == connects && participant.successes.get() >= connects);
	}

	/** As the plug-in's early start-up joins them. */
	private static void startServices(Object context) {
		DaemonService daemonService = DaemonService.forContext(context);
		AuthenticationService authenticationService = AuthenticationService.forContext(context);
		authenticationService.addAuthListener(PhoneHomeService.INSTANCE);
		PhoneHomeService.INSTANCE.subscribe(authenticationService);
		SystemSetupService systemSetupService = SystemSetupService.forContext(context);
		PhoneHomeService.INSTANCE.subscribe(systemSetupService);
		systemSetupService.addSystemSetupListener(daemonService);
		systemSetupService.addSystemSetupListener(authenticationService);
		authenticationService.startup();
		systemSetupService.startup();
		PhoneHomeService.INSTANCE.startup(systemSetupService.getHomeUrl(), systemSetupService.getDeploymentType(), url -> Optional.empty());
	}

	/** The served archive again, with another version. */
	private static Path archive(Path dir, String version) throws Exception {
		Path staged = dir.resolve("staged");
		Files.createDirectories(dir.resolve("daemon"));
		Files.createDirectories(staged);
		Path served = SERVED.resolve("daemon/solmerix-daemon-linux.gtk.x86_64.tar.gz");
		assertEquals(0, new ProcessBuilder("tar", "-xzf", served.toString(), "-C", staged.toString()).start().waitFor());
		Files.writeString(staged.resolve("solmerix-daemon/version"), version + "\n");
		for (String arch : new String[] { "x86_64", "aarch64" }) {
			Path target = dir.resolve("daemon/solmerix-daemon-linux.gtk." + arch + ".tar.gz");
			assertEquals(0, new ProcessBuilder("tar", "-czf", target.toString(), "-C", staged.toString(), "solmerix-daemon").start().waitFor());
		}
		return dir;
	}

	private static Properties runtime() throws IOException {
		Properties properties = new Properties();
		try (var in = Files.newInputStream(IConstants.RUNTIME_FILE_PATH)) {
			properties.load(in);
		}
		return properties;
	}

	private static Properties runtimeOrEmpty() {
		try {
			return runtime();
		} catch (IOException e) {
			return new Properties();
		}
	}

	private static String log() {
		try {
			return Files.exists(LOG) ? Files.readString(LOG) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private static String lastStarted() {
		String log = log();
		return log.substring(log.lastIndexOf("started version=")).split("\n")[0];
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out; daemon log:\n" + log());
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopAll() {
		if (backend != null) {
			backend.stop();
		}
		String pid = runtimeOrEmpty().getProperty("pid");
		if (pid != null) {
			ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
		}
	}
}
