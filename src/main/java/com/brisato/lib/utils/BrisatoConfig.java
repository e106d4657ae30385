/*
 * Process-wide singleton holding public mutable settings; a change is seen by every caller until
 * it is reset, so tests set and restore it.
 */
package com.brisato.lib.utils;

/**
 * Settings the game sets for the library.
 */
public final class BrisatoConfig {
	private static final BrisatoConfig INSTANCE = new BrisatoConfig();

	/** When set, the exit key must be pressed twice to leave the game. */
	public boolean SELECT_FORCE_EXIT = false;

	public static BrisatoConfig getInstance() {
		return INSTANCE;
	}
}
