/*
 * Maps an OSDescriptor to the OS and architecture strings of a daemon build and joins them into a
 * product descriptor; getCurrent is the only way to build one.
 */
package com.solmerix.hq.daemon;

import com.solmerix.hq.OSDescriptor;

public final class DaemonDescriptor {

	public static final String OS_WIN = "win32.win32";
	public static final String OS_MAC = "macosx.cocoa";
	public static final String OS_LINUX = "linux.gtk";

	public static final String ARCH_X86_64 = "x86_64";
	public static final String ARCH_AARCH64 = "aarch64";
	
	private final String os;
	private final String arch;

	private DaemonDescriptor(String os, String arch) {
		this.os = os;
		this.arch = arch;
	}

	public String getOS() {
		return os;
	}
	
	public String getArch() {
		return arch;
	}

	/**
	 * For example, OS_MAC with ARCH_AARCH64 gives macosx.cocoa.aarch64.
	 */
	public String getProductDescriptor() {
		return new StringBuilder(String.valueOf(os))
					.append('.').append(arch)
					.toString();
	}

	public static DaemonDescriptor getCurrent(OSDescriptor osDescriptor) {
		
		switch (osDescriptor) {
			case WIN_x86_64:
				return new DaemonDescriptor(OS_WIN, ARCH_X86_64);

			case MAC_x86_64:
				return new DaemonDescriptor(OS_MAC, ARCH_X86_64);
			case MAC_aarch64:
				return new DaemonDescriptor(OS_MAC, ARCH_AARCH64);

			case LINUX_x86_64:
				return new DaemonDescriptor(OS_LINUX, ARCH_X86_64);
			case LINUX_aarch64:
				return new DaemonDescriptor(OS_LINUX, ARCH_AARCH64);

			// Any other OSDescriptor value gives null, which DaemonInstallVerifier.checkInstall
			// treats as not installed.
			default:
				return null;
		}
	}

}
