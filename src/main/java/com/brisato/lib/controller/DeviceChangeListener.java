/*
 * Single callback with no arguments; it does not say which device changed.
 */
package com.brisato.lib.controller;

/**
 * Told by InputDeviceWatcher when an input device is added or removed.
 */
public interface DeviceChangeListener {
	void onDeviceChanged();
}
