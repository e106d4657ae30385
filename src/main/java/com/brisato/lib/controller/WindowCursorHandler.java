package com.brisato.lib.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the "window-cursor" thread. Message codes: 2 repeats a stick move, 1 re-orients, 255
 * hides, 256 reports creation, 1024 sets a position from arg1/arg2, with obj a Boolean for
 * relative. Code 0 is left to posted Runnables, such as the creation and the removal.
 */
final class WindowCursorHandler extends Handler {
	private WindowCursorService cursor;

	WindowCursorHandler(WindowCursorService cursor, Looper looper) {
		super(looper);
		this.cursor = cursor;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg == null) {
			return;
		}
		// Other queued messages of the same kind are dropped, so a burst is handled once.
		// Positions (1024) are each applied in order, so the newest and every relative move count.
		if (msg.what != 1024) {
			removeMessages(msg.what);
		}

		// Nothing is handled unless both cursor windows exist.
		if (cursor.cursorView == null || cursor.secondView == null) {
			return;
		}

		if (msg.what == 2) {
			if (cursor.stickX != 0.0f || cursor.stickY != 0.0f) {
				// Moves repeat every moveInterval while the stick is off centre and no edge has
				// been reached.
				if (cursor.moveCursor(cursor.stickX, cursor.stickY)) {
					sendEmptyMessageDelayed(2,
							cursor.moveInterval);
				}
			}
		} else if (msg.what == 1) {
			cursor.reorientCursor();
		} else if (msg.what == 255) {
			cursor.hideCursor();
		} else if (msg.what == 256) {
			if (cursor.controllerService != null) {
				cursor.onCursorCreated(cursor.controllerService.getContext());
			}
		} else if (msg.what == 1024) {
			cursor.applyCursorPosition(msg.arg1, msg.arg2,
					((Boolean) msg.obj).booleanValue());
		}
	}
}
