/*
 * Game-side callbacks: each key batch arrives as an array, and cursor visibility arrives with a
 * mode.
 */
package com.brisato.lib.controller;

/**
 * The game's listener for key batches and cursor visibility.
 */
public interface ControllerListener {
	void onKeyEvents(ControllerKeyEvent[] events);

	void onCursorShow(boolean show, int mode);
}
