/*
 * Keeps the cursor's state in package-visible fields and turns the game's calls into messages on
 * cursorHandler, the handler of cursorThread. A subclass creates both, and both createCursor
 * methods go straight to the subclass's createCursor2. Every posting method first checks
 * cursorHandler for null, so a call made before the handler exists, or after exit clears it, does
 * nothing. moveByStick also waits for cursorActive, which only onCursorCreated sets.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

/**
 * The cursor's state and the game's calls that reach the cursor thread as messages; subclasses
 * draw it.
 */
abstract class BaseCursorService implements CursorService {

	/** Guards the cursor views while they are added or removed. */
	static final Object lock = new Object();

	final ControllerServiceImpl controllerService;

	HandlerThread cursorThread = null;
	Handler cursorHandler = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams cursorParams = null;
	ImageView cursorView = null;

	Bitmap cursorBitmap = null;
	int cursorResource = 0;
	String cursorFilePath = null;
	int cursorWidth = 0;
	int cursorHeight = 0;

	float density = 1.0f;
	int halfScreenWidth = 0;
	int screenHeight = 0;
	int lastOrientation = 0;

	int savedX = -1;
	int savedY = -1;
	boolean keepPosition = true;
	boolean exitOnHide = false;
	boolean useWindowCursor = false;
	long lastCreateTime = 0;
	int mode = 0;

	boolean fakeCursorShow = false;
	boolean cursorActive = false;
	boolean cursorMoved = false;

	float stickX = 0.0f;
	float stickY = 0.0f;
	/**
	 * With these defaults, the cursor test sees half a stick deflection move the cursor 10 px at
	 * once and 10 px more 20 ms later.
	 */
	int moveStep = 20;
	long moveInterval = 20L;

	BaseCursorService(ControllerServiceImpl service) {
		controllerService = service;
	}

	protected abstract void createCursor2(int cursorResourceId, String cursorPath);

	@Override
	public void createCursor() {
		createCursor2(cursorResource, cursorFilePath);
	}

	@Override
	public void createCursor(int cursorResourceId, String cursorPath) {
		createCursor2(cursorResourceId, cursorPath);
	}

	@Override
	public void setCursorBitmap(Bitmap bitmap) {
		cursorBitmap = bitmap;
	}

	@Override
	public void moveByStick(float x, float y) {
		if (cursorHandler == null || !cursorActive) {
			return;
		}
		// The stick values travel in fields rather than in message 2, so whatever reads them sees
		// the values from the latest call.
		stickX = x;
		stickY = y;
		cursorHandler.sendEmptyMessage(2);
	}

	@Override
	public void onOrientationChanged() {
		if (cursorHandler != null) {
			cursorHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void hideCursorDelayed(long delayMillis) {
		if (cursorHandler != null) {
			cursorHandler.sendEmptyMessageDelayed(255, delayMillis);
		}
	}

	@Override
	public void setCursorPosition(int x, int y, boolean relative) {
		if (cursorHandler != null) {
			// Each call is its own message carrying x, y and the relative flag, so queued relative
			// moves all count: from 70, two moves of +10 end at 90.
			cursorHandler.obtainMessage(1024, x, y, Boolean.valueOf(relative)).sendToTarget();
		}
	}

	void onCursorCreated(Context context) {
		cursorActive = true;
	}

	void onCursorMoved() {
		cursorMoved = true;
	}

	void disableDpad() {
		stickX = 0.0f;
		stickY = 0.0f;
	}

	Bitmap decodeBitmap(File file, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// Scales only when both sizes are positive. Otherwise, or when decodeFile returns null for
		// an unreadable file, the decoded result comes back as it is.
		if (bitmap != null && width > 0 && height > 0) {
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	/**
	 * Ends the cursor thread, so that the next createCursor starts afresh.
	 */
	void exit() {
		if (cursorThread != null) {
			// quit drops any messages still queued, including a pending delayed hide.
			cursorThread.quit();
		}
		cursorThread = null;
		cursorHandler = null;
		windowManager = null;
	}
}
