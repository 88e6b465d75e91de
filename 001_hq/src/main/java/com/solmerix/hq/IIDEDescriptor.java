/*
 * Identifies the host IDE instance by name, process ID and workspace hash.
 */
package com.solmerix.hq;

public interface IIDEDescriptor {
    String getIDE();
    String getPID();
    String getWorkspaceHash();
}
