/*
 * Removes both cursor windows under BaseCursorService.lock on the cursor thread. It then reports
 * the new show state and may hand the service's exit to runOnUiThread.
 */
package com.brisato.lib.controller;

final class CursorRemover implements Runnable {

	final WindowCursorService owner;

	CursorRemover(WindowCursorService cursorService) {
		owner = cursorService;
	}

	@Override
	public final void run() {
		synchronized (BaseCursorService.lock) {

			if (owner.windowManager != null
					&& owner.cursorView != null) {
				GlobalLog.d("REMOVE CURSOR1: " + owner.cursorView);
				// A failed removal is ignored, and the field is cleared either way so isCursorShow
				// turns false.
				try {
					owner.windowManager.removeView(owner.cursorView);
				} catch (Exception e) {
				}
				owner.cursorView = null;
			}

			if (owner.windowManager != null && owner.secondView != null) {
				GlobalLog.d("REMOVE CURSOR2: " + owner.secondView);
				try {
					owner.windowManager.removeView(owner.secondView);
				} catch (Exception e) {
				}
				owner.secondView = null;
			}

			// Queued stick repeats (2) and hides (255) are dropped, since no window is left for
			// them to act on.
			owner.cursorHandler.removeMessages(2);
			owner.cursorHandler.removeMessages(255);

			// With keepPosition the last main position is stored, and the next creation restores
			// it instead of centring.
			if (owner.cursorParams != null && owner.keepPosition) {
				owner.savedX = owner.cursorParams.x;
				owner.savedY = owner.cursorParams.y;
			}

			if (owner.controllerService != null && !owner.controllerService.isClose()) {
				owner.controllerService.notifyCursorShow(owner.isCursorShow(), owner.mode);
			}

			// Exit runs when the owner exits on hide or when the controller service is closed.
			if (owner.controllerService != null && (owner.exitOnHide || owner.controllerService.isClose())) {
				owner.controllerService.runOnUiThread(new CursorExitTask(this));
			}
		}
	}
}
