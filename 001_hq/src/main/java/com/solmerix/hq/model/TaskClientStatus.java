/*
 * Four lowercase client status constants with no behaviour attached.
 */
package com.solmerix.hq.model;

public enum TaskClientStatus {
	activeTask, pausedTask, noTask, privateWork
}
