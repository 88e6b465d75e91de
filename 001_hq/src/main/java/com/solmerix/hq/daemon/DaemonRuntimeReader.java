/*
 * Reads a daemon runtime properties file asynchronously and completes a future with its pid, port
 * and secured flag. A DeferrableTask does the read and tries again after 500 ms whenever loading
 * or parsing fails, so a file still being written gets more chances. The future always completes
 * normally; a missing file or exhausted retries give a DaemonRuntime whose exists is false.
 */
package com.solmerix.hq.daemon;

import com.solmerix.hq.IConstants;
import com.solmerix.hq.IParticipant;
import com.solmerix.hq.utils.DeferrableTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

public class DaemonRuntimeReader {

	private static final int MAX_READ_ATTEMPTS = 10;
	private static final int DELAY = 500;
	
	private final IParticipant participant;
	
	public DaemonRuntimeReader(IParticipant participant) {
		this.participant = participant;
	}

	public CompletableFuture<DaemonRuntime> read(File runtimeFile) {
		if (!runtimeFile.exists()) {
			// No file is reported at once, without starting a task.
			return CompletableFuture.completedFuture(new DaemonRuntime(null, null, true));
		}
		
		CompletableFuture<DaemonRuntime> resultFuture = new CompletableFuture<DaemonRuntime>();
		
		AtomicReference<Integer> attempt = new AtomicReference<Integer>(1);
		DeferrableTask reader = new DeferrableTask() {
			protected void run() {
				Properties runtimeProps = new Properties();
				try {
					try (InputStream in = Files.newInputStream(Paths.get(runtimeFile.getAbsolutePath()))) {
						runtimeProps.load(in);
					}
					
					boolean secured = false;
					if (runtimeProps.containsKey(IConstants.RUNTIME_PROP_SECURED)) {
						secured = Boolean.valueOf(runtimeProps.getProperty(IConstants.RUNTIME_PROP_SECURED));
					} else if (runtimeProps.containsKey("schema")) {
						secured = "wss".equals(runtimeProps.getProperty("schema"));
					}
					DaemonRuntime runtime = new DaemonRuntime(runtimeProps.getProperty(IConstants.RUNTIME_PROP_PID), runtimeProps.getProperty(IConstants.RUNTIME_PROP_PORT), secured);
					resultFuture.complete(runtime);
				} catch (Exception ex) {
					// attempt starts at 1 and reads 1 to 10 each schedule one more, so up to 11
					// reads over about 5 s of delays happen before giving up.
					if (attempt.get() > MAX_READ_ATTEMPTS) {
						participant.getLogger().debug(ex.getMessage());
						
						resultFuture.complete(new DaemonRuntime(null, null, true));
					} else {
						attempt.set(attempt.get() + 1);
						schedule(DELAY);
					}
				}
			}
		};
		reader.schedule(0);

		return resultFuture;
	}
}
