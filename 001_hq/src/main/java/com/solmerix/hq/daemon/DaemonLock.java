package com.solmerix.hq.daemon;

import com.solmerix.hq.IConstants;
import com.solmerix.hq.utils.DeferrableTask;
import com.solmerix.hq.utils.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

/**
 * Guards against several processes starting the daemon at once by writing the owner's PID to a
 * shared lock file.
 */
public class DaemonLock implements IConstants {

	public static final Path LOCK_FILE = DAEMON_ROOT.resolve(INSTALL_LOCK); 
	
	private DeferrableTask autoRelease;

	/**
	 * @return <code>true</code> if lock has been obtained
	 */
	public synchronized boolean obtainLock() {
		
		try {
			File daemonRootDir = DAEMON_ROOT.toFile();
			if (!daemonRootDir.exists()) {
				daemonRootDir.mkdirs();
			}
			
			File lockFile = LOCK_FILE.toFile();
			if (lockFile.exists()) {
				BasicFileAttributes attrs = Files.readAttributes(lockFile.toPath(), BasicFileAttributes.class);
				long fileAgeMillis = System.currentTimeMillis() - attrs.lastModifiedTime().toMillis(); 
				// A lock not touched for 10 minutes (600000 ms) is taken over whatever PID it
				// holds.
				if (fileAgeMillis > 600000L) {
					// assume the locking process was hung
					lockFile.delete();
				} else {
					
					String lockPID;
					try {
						lockPID = new String(Files.readAllBytes(LOCK_FILE), Charset.forName("UTF-8"));
					} catch (Exception e) {
						// lock file was deleted since it existed
						return false;
					}
					if (lockPID.isEmpty()) {
						// empty lock file means that some process is creating it
						return false; 
					}
					
					// A lock this process already holds counts as obtained, so calling this twice
					// is harmless.
					if (lockPID.equals(ProcessUtil.getPID())) {
						return true;
					}

					if (ProcessUtil.exists(lockPID)) {
						return false;
					}

					// if this point was reached then lock PID does not exist
					// this means that lock file is unnecessary and a new one should be created
					lockFile.delete();
				}
			}
			
			try {
				Files.write(LOCK_FILE, ProcessUtil.getPID().getBytes(Charset.forName("UTF-8")));
			} catch (IOException e) {
				return false;
			}
			
			// If another process rewrote the file during the 500 ms pause, its write won and this
			// call gives up.
			long originalTimestamp = lockFile.lastModified();
			TimeUnit.MILLISECONDS.sleep(500); // will get exception in case it was interrupted and lock is unstable
			if (originalTimestamp != lockFile.lastModified()) {
				return false;
			}
			
			return true;
			
		} catch (Exception e) {
			// the lock could not be checked or written, or is unstable: try again later
			return false;
		}
		
	}
	
	/**
	 * The first call creates the release task; later calls only push it back to the new timeout.
	 */
	public synchronized void autoReleaseIn(int timeout) {
		if (autoRelease == null) {
			autoRelease = DeferrableTask.schedule(() -> {
				releaseLock();
			}, timeout);
		} else {
			autoRelease.schedule(timeout);
		}
	}
	
	public synchronized void cancelAutoRelease() {
		if (autoRelease != null) {
			autoRelease.cancel();
			autoRelease = null;
		}
	}
	
	public synchronized void releaseLock() {
		cancelAutoRelease();
		
		LOCK_FILE.toFile().delete();
	}
	
}
