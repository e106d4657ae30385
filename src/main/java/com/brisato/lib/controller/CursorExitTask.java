/*
 * Calls exit on the remover's owning cursor service; CursorRemover passes it to the controller
 * service's runOnUiThread.
 */
package com.brisato.lib.controller;

final class CursorExitTask implements Runnable {
	private CursorRemover remover;

	CursorExitTask(CursorRemover cursorRemover) {
		remover = cursorRemover;
	}

	@Override
	public final void run() {
		remover.owner.exit();
	}
}
