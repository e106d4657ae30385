/*
 * Game-facing cursor calls. In the base implementation most of them become cursor-thread messages,
 * so their effects appear only after that thread runs.
 */
package com.brisato.lib.controller;

import android.graphics.Bitmap;

/**
 * The cursor, as the game reaches it through ControllerServiceImpl.getCursorService().
 */
public interface CursorService {
	void createCursor();

	/**
	 * A path to a missing file shows no cursor.
	 */
	void createCursor(int cursorResourceId, String cursorPath);

	void setCursorBitmap(Bitmap bitmap);

	void hideCursor();

	void hideCursorDelayed(long delayMillis);

	boolean isCursorShow();

	void moveByStick(float x, float y);

	void setCursorPosition(int x, int y, boolean relative);

	void onOrientationChanged();

	void setEdgeRatio(float ratio);

	void resetOriginPosition();
}
