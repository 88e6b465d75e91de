/*
 * Five fixed lowercase event constants with no behaviour attached.
 */
package com.solmerix.hq.model;

public enum EventType {
	coding, debugging, browsing, testing, touch
}
