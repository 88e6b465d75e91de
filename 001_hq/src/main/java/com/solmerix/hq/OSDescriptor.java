/*
 * Supported operating system and CPU architecture pairs, one constant per combination.
 */
package com.solmerix.hq;

public enum OSDescriptor {
    WIN_x86_64,
    MAC_x86_64,
    MAC_aarch64,
    LINUX_x86_64,
    LINUX_aarch64
}
