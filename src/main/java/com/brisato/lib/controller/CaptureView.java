/*
 * Receives the cursor position, density and screen size; the stick test checks the last x and y.
 */
package com.brisato.lib.controller;

/**
 * Handed in by a game that wants to know where the cursor is.
 */
public interface CaptureView {
	void setCursorX(int x);

	void setCursorY(int y);

	void setDensity(float density);

	void setScreenWidth(int width);

	void setScreenHeight(int height);
}
