/*
 * Checks that a daemon install folder holds the files expected for its OS: the launcher, its ini
 * file and the configuration file, with the macOS set under the bundle's Contents folder. It only
 * tests that each path exists, not what the files hold.
 */
package com.solmerix.hq.daemon;

import java.io.File;
import java.nio.file.Path;

public class DaemonInstallVerifier {

	private static final String[] WIN_INSTALL_FILES = new String[] {
		"solmerix-daemon.exe",
		"solmerix-daemon.ini",
		"configuration/config.ini",
	};
	
	private static final String[] LINUX_INSTALL_FILES = new String[] {
		"solmerix-daemon",
		"solmerix-daemon.ini",
		"configuration/config.ini",
	};
	
	private static final String[] MAC_INSTALL_FILES = new String[] {
		"Contents/MacOS/solmerix-daemon",
		"Contents/Eclipse/solmerix-daemon.ini",
		"Contents/Eclipse/configuration/config.ini",
	};
	
	public static boolean checkInstall(Path installPath, DaemonDescriptor descriptor) {
		// A null path or descriptor, a missing root folder or an unknown OS all give false.
		if (installPath == null || descriptor == null) {
			return false;
		}
		
		File installRoot = installPath.toFile();
		if (!installRoot.exists()) {
			return false;
		}
		
		switch (descriptor.getOS()) {
			case DaemonDescriptor.OS_WIN:
				return checkFiles(WIN_INSTALL_FILES, installPath);
				
			case DaemonDescriptor.OS_LINUX:
				return checkFiles(LINUX_INSTALL_FILES, installPath);
			
			case DaemonDescriptor.OS_MAC:
				return checkFiles(MAC_INSTALL_FILES, installPath);
				
			default:
				return false;
		}
	}

	/**
	 * Paths are resolved against installPath, and the check stops at the first missing file.
	 */
	private static boolean checkFiles(String[] files, Path installPath) {
		for (String file : files) {
			File fl = installPath.resolve(file).toFile();
			if (!fl.exists()) {
				return false;
			}
		}
		
		return true;
	}
	
}
