/*
 * Outside VR mode, a first select press shows a toast and sets exitPending for 2 seconds. A press
 * within that time finishes the activity and schedules a process kill 300 ms later through
 * runDelayed. In VR mode a tip activity opens instead, and onVRTipResult ends the app when it gets
 * result 101 for request 0xffff. Nothing happens unless SELECT_FORCE_EXIT is on.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brisato.lib.utils.BrisatoConfig;

/**
 * Asks for a second press of the exit key before finishing the activity.
 */
final class ExitConfirmer {

	private Activity activity;
	boolean exitPending = false;
	private ControllerServiceImpl service;
	
	private String exitTipText = "";
	
	private int exitKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;   

	public ExitConfirmer(ControllerServiceImpl s, Activity a) {
		service = s;
		activity = a;
		// Language code 1 picks the Chinese prompt; any other code picks the English one.
		exitTipText = (ControllerUtils.getLanguage(activity) == 1) ? "再按一次确认退出" : "Press again to exit";
	}

	private void exitApp() {
		
		if(activity != null) {
			activity.finish();
			// Clearing the activity makes later calls to onExitKey and exitApp do nothing.
			activity = null;
	
			if(service != null) {
				// kill the process after a short delay
				service.runDelayed(new Runnable() {
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, 300);
			}
		}
	}
	
	public final boolean onExitKey(int keyCode,int keyAction) {

		if (activity == null || service == null) {
			return false;
		}

		if (!BrisatoConfig.getInstance().SELECT_FORCE_EXIT) {
			return false;
		}

		if (keyAction == KeyEvent.ACTION_DOWN && keyCode == exitKeyCode) {
			
			// In VR mode exitPending stays set until onVRTipResult clears it, so further presses
			// do not open a second tip.
			if (service.isVRMode) {
				
				if (!exitPending) {
					exitPending = true;
					// start confirm activity
					Intent i = new Intent(activity, VRTipActivity.class);
					i.putExtra("textStr", exitTipText);
					i.putExtra("delay", 3000);
					i.putExtra("closeKey", keyCode);
					activity.startActivityForResult(i, 0xffff);
				}
			} else {
				if (exitPending) {
					exitApp();
				} else {
					exitPending = true;
					Toast.makeText(activity, exitTipText, Toast.LENGTH_SHORT).show();
					
					if(service != null) {
						service.runDelayed(new Runnable() {
							public void run() {
								exitPending = false;
							}
						}, 2000);
					}
				}
			}
			
			return true;
		}
		return false;
		
	}

	public final boolean onVRTipResult(int requestCode, int resultCode) {
		
		if(service.isVRMode) {

			// Any result for this request ends the pending state, so a cancelled tip lets the next
			// press ask again.
			if(requestCode == 0xffff) {
				exitPending = false;
			}
			
			if(requestCode == 0xffff && resultCode == 101) {
				
				exitApp();
				
				return true;
			}
		}
		
		return false;
	}
}
