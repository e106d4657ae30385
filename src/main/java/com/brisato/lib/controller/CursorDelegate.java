/*
 * The cursor test sees a running delegate shown instead of windows.
 */
package com.brisato.lib.controller;

/**
 * Handed in by a game whose engine draws the cursor itself.
 */
public interface CursorDelegate {
	boolean isRunning();

	void showCursor();

	void hideCursor();
}
