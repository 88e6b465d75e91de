/*
 * Checks three daemon rules. The lock file belongs to one live process and is taken over when it
 * is stale or its owner has died. A renewed failure timeout replaces the earlier one, and success
 * cancels it. An install counts only when every file of its platform is present.
 */
package com.solmerix.hq.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.OSDescriptor;
import com.solmerix.hq.utils.ProcessUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaemonRulesTest {

	@Test
	void lockIsHeldByOneLiveProcessAndTakenOverWhenStaleOrDead() throws Exception {
		DaemonLock lock = new DaemonLock();
		assertTrue(lock.obtainLock());
		// The lock file holds the owner's PID as text, and a second obtainLock by the same process
		// succeeds.
		assertEquals(ProcessUtil.getPID(), Files.readString(DaemonLock.LOCK_FILE));
		assertTrue(lock.obtainLock());
		lock.releaseLock();
		assertFalse(Files.exists(DaemonLock.LOCK_FILE));

		// A real second process lets the lock file name a PID that is alive; this needs a sleep
		// command on the path.
		Process other = new ProcessBuilder("sleep", "30").start();
		try {
			Files.writeString(DaemonLock.LOCK_FILE, String.valueOf(other.pid()));
			assertFalse(lock.obtainLock());
			Files.writeString(DaemonLock.LOCK_FILE, "");
			assertFalse(lock.obtainLock());
			// untouched for over ten minutes: taken over though its owner lives
			Files.writeString(DaemonLock.LOCK_FILE, String.valueOf(other.pid()));
			// Eleven minutes back passes the ten-minute staleness limit, so the lock is taken even
			// though the sleep process still runs.
			Files.setLastModifiedTime(DaemonLock.LOCK_FILE, FileTime.fromMillis(System.currentTimeMillis() - 11 * 60 * 1000));
			assertTrue(lock.obtainLock());
		} finally {
			other.destroy();
		}
		// Waiting for the exit guarantees that the PID written next belongs to a dead process.
		other.waitFor();
		Files.writeString(DaemonLock.LOCK_FILE, String.valueOf(other.pid()));
		assertTrue(lock.obtainLock());
		assertEquals(ProcessUtil.getPID(), Files.readString(DaemonLock.LOCK_FILE));
		lock.releaseLock();
	}

	@Test
	void aRenewedFailureTimeoutReplacesTheEarlierOne() throws Exception {
		List<String> failures = new CopyOnWriteArrayList<>();
		AbstractDaemonStateTracker tracker = new AbstractDaemonStateTracker() {
			protected void handleStart() {}
			protected void handleSuccess() {}
			protected void handleFailure(String message) { failures.add(message); }
			protected void handleProgress(int progress) {}
			protected void handleMessage(String message) {}
		};
		tracker.start();
		tracker.failOnTimeout(300, "first start timed out", null);
		tracker.failOnTimeout(300, "second start timed out", null);
		tracker.success();
		// 800 ms is past both 300 ms deadlines, so any timer still running would have recorded a
		// failure by now.
		Thread.sleep(800);
		assertEquals(List.of(), failures);
	}

	@Test
	void installNeedsEveryFileOfItsPlatform(@TempDir Path install) throws IOException {
		DaemonDescriptor linux = DaemonDescriptor.getCurrent(OSDescriptor.LINUX_x86_64);
		Files.createDirectories(install.resolve("configuration"));
		Files.writeString(install.resolve("solmerix-daemon"), "");
		Files.writeString(install.resolve("solmerix-daemon.ini"), "");
		// The executable and the ini file alone are not enough; configuration/config.ini completes
		// the Linux set. The Windows descriptor, a missing folder and a null descriptor are all
		// refused.
		assertFalse(DaemonInstallVerifier.checkInstall(install, linux));
		Files.writeString(install.resolve("configuration/config.ini"), "");
		assertTrue(DaemonInstallVerifier.checkInstall(install, linux));
		assertFalse(DaemonInstallVerifier.checkInstall(install, DaemonDescriptor.getCurrent(OSDescriptor.WIN_x86_64)));
		assertFalse(DaemonInstallVerifier.checkInstall(install.resolve("missing"), linux));
		assertFalse(DaemonInstallVerifier.checkInstall(install, null));
	}
}
