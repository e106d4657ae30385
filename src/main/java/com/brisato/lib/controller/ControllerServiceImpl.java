/*
 * Builds one cursor service, an exit confirmer only for an Activity context, and a key batcher
 * that starts at once. dispatchKeyEvent checks the exit key first, and only then offers downs to
 * the batcher and removes ups from it. Batches come back through handleKeyEvents, and cursor
 * visibility comes back through notifyCursorShow; both go to the listener. uiHandler posts work to
 * the main looper for the other parts. close flags the service as closed, stops the batcher and
 * ends the cursor.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * The service a game creates: it joins the cursor, the exit confirmation and the key batches, and
 * reports to the game's listener.
 */
public class ControllerServiceImpl {

	Context mContext;
	public boolean isVRMode = false;
	public boolean keycodeCursorMode = false;
	public boolean analogMouseMode = false;
	public CursorDelegate cursorDelegate = null;
	public CaptureView captureView = null;

	private final ControllerListener listener;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final WindowCursorService cursorService;
	private final ExitConfirmer exitConfirmer;
	private final KeyEventBatcher keyEventBatcher;
	/**
	 * volatile, so the write in close is visible to other threads that read isClose.
	 */
	private volatile boolean closed = false;

	public ControllerServiceImpl(Context context, ControllerListener listener) {
		mContext = context;
		this.listener = listener;
		cursorService = new WindowCursorService(this, 0);
		// With no Activity there is no exit check, and onActivityResult always returns false.
		exitConfirmer = (context instanceof Activity) ? new ExitConfirmer(this, (Activity) context) : null;
		keyEventBatcher = new KeyEventBatcher(this);
		keyEventBatcher.start();
	}

	public Context getContext() {
		return mContext;
	}

	public CursorService getCursorService() {
		return cursorService;
	}

	public boolean isAnalogMouseMode() {
		return analogMouseMode;
	}

	public boolean isClose() {
		return closed;
	}

	void runOnUiThread(Runnable r) {
		uiHandler.post(r);
	}

	void runDelayed(Runnable r, long delayMillis) {
		uiHandler.postDelayed(r, delayMillis);
	}

	void notifyCursorShow(boolean show, int mode) {
		// The cursor test sees isCursorShow return true after such a report, with no window drawn.
		if (keycodeCursorMode) {
			cursorService.fakeCursorShow = show;
		}
		// The listener may be null, as it is in the exit test; reports are then dropped.
		if (listener != null) {
			listener.onCursorShow(show, mode);
		}
	}

	void handleKeyEvents(ControllerKeyEvent[] events) {
		if (listener != null) {
			listener.onKeyEvents(events);
		}
	}

	/**
	 * The exit key is checked first; other keys go to the batcher and pass on to the game.
	 * 
	 * @return true when the key was consumed
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (exitConfirmer != null && exitConfirmer.onExitKey(event.getKeyCode(), event.getAction())) {
			return true;
		}
		InputDevice device = event.getDevice();
		// Events with no device count as player 0.
		int playerOrder = (device == null) ? 0 : device.getControllerNumber();
		// Only downs and ups reach the batcher, so a key released before its batch leaves is not
		// delivered; other actions are ignored. Returning false leaves the key unconsumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			keyEventBatcher.offerEvent(playerOrder, event.getKeyCode());
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			keyEventBatcher.removeEvent(playerOrder, event.getKeyCode());
		}
		return false;
	}

	/**
	 * To be called from the game's onActivityResult.
	 * 
	 * @return true when the result confirmed the exit
	 */
	public boolean onActivityResult(int requestCode, int resultCode) {
		return exitConfirmer != null && exitConfirmer.onVRTipResult(requestCode, resultCode);
	}

	/**
	 * Stops the key batches and ends the cursor; a shown cursor is removed first.
	 */
	public void close() {
		closed = true;
		keyEventBatcher.close();
		if (cursorService.isCursorShow()) {
			cursorService.hideCursor();
		} else {
			cursorService.exit();
		}
	}
}
