/*
 * Forwards input device additions and removals to a DeviceChangeListener and ignores device
 * changes. It registers with the system InputManager through the service's runOnUiThread. exit
 * unregisters the listener and drops the service reference, so a late callback forwards nothing.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {

	private ControllerServiceImpl service;
	private DeviceChangeListener listener;
	InputManager inputManager;

	private Context mContext;
	
	public InputDeviceWatcher(ControllerServiceImpl service, DeviceChangeListener l) {
		this.service = service;
		mContext = service.getContext();
		listener = l;

		// Without a context nothing is registered.
		if(mContext != null) {
			
			inputManager = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
			if(this.service != null) {
				this.service.runOnUiThread(new Runnable() {
					public void run() {
						
						if(inputManager != null) {
							// The Handler is created inside the posted runnable, so callbacks
							// arrive on the looper of the thread that runs it.
							inputManager.registerInputDeviceListener(InputDeviceWatcher.this, new Handler());
						}
					}
				});
				
				inputManager.getInputDeviceIds();
			}
		}
	}

	public final void exit() {
		
		if (inputManager != null) {
			inputManager.unregisterInputDeviceListener(this);
		}
		
		inputManager = null;
		mContext = null;
		service = null;
	}

	// 硬件连接检测只使用onInputDeviceAdded和onInputDeviceRemoved两个方法完成
	@Override
	public final void onInputDeviceAdded(int id) {
		if (listener != null && service != null) {
			listener.onDeviceChanged();
		}
	}

	@Override
	public final void onInputDeviceChanged(int id) {
	
	}

	@Override
	public final void onInputDeviceRemoved(int id) {
		if (listener != null && service != null) {

			listener.onDeviceChanged();
		}
	}
}
