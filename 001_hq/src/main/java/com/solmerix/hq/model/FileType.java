/*
 * Two lowercase constants, app and test, with no behaviour attached.
 */
package com.solmerix.hq.model;

public enum FileType {
	app, test
}
