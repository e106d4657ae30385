/*
 * Mutable holder pairing stick values and a time with an event.
 */
package com.brisato.lib.controller;

public final class StickSnapshot {
	int[] values = null;
	long time = 0;
	StickEvent event = null;	
	public StickSnapshot() {
	}
}
