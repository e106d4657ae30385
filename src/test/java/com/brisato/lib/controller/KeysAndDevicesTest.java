/*
 * Robolectric tests of key batching and device change reports. key builds a KeyEvent, attaches an
 * input device through its shadow and dispatches it. The listener puts each batch into a blocking
 * queue, and poll waits with a timeout, so the test can wait for batches that arrive later.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeysAndDevicesTest {
	Activity activity;
	ControllerServiceImpl service;
	final BlockingQueue<ControllerKeyEvent[]> batches = new LinkedBlockingQueue<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		service = new ControllerServiceImpl(activity, new ControllerListener() {
			public void onKeyEvents(ControllerKeyEvent[] events) {
				batches.add(events);
			}

			public void onCursorShow(boolean show, int mode) {
			}
		});
	}

	@After
	public void tearDown() {
		service.close();
	}

	boolean key(int action, int keyCode, InputDevice device) {
		KeyEvent event = new KeyEvent(action, keyCode);
		// A null device makes dispatchKeyEvent use player 0.
		shadowOf(event).setDevice(device);
		return service.dispatchKeyEvent(event);
	}

	@Test
	public void keysPressedWithinTheIntervalArriveAsOneBatch() throws InterruptedException {
		InputDevice pad = new InputDevice.Builder().setId(7).setControllerNumber(2).build();
		// Ordinary keys are not consumed. Two downs in a row reach the game as one batch in press
		// order: controller number 2 becomes player 2, and the key with no device becomes player
		// 0.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, pad));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, null);
		ControllerKeyEvent[] batch = batches.poll(2, TimeUnit.SECONDS);
		assertEquals(2, batch.length);
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, batch[0].keyCode);
		assertEquals(2, batch[0].playerOrder);
		assertEquals(KeyEvent.KEYCODE_BUTTON_B, batch[1].keyCode);
		assertEquals(0, batch[1].playerOrder);
	}

	@Test
	public void aKeyLetGoBeforeTheBatchLeavesIsDroppedAndCloseStopsKeys() throws InterruptedException {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, null);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, null);
		// B is released before its batch leaves, so only A is delivered.
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, null);
		ControllerKeyEvent[] batch = batches.poll(2, TimeUnit.SECONDS);
		assertEquals(1, batch.length);
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, batch[0].keyCode);

		// After close, a new key yields no batch within 200 ms.
		service.close();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, null);
		assertNull(batches.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void deviceAddedOrRemovedIsReportedUntilExit() {
		final int[] changes = new int[1];
		InputDeviceWatcher watcher = new InputDeviceWatcher(service, new DeviceChangeListener() {
			public void onDeviceChanged() {
				changes[0]++;
			}
		});
		// Main-looper work left pending after the watcher is made runs before the device calls.
		ShadowLooper.idleMainLooper();
		watcher.onInputDeviceAdded(7);
		assertEquals(1, changes[0]);
		watcher.onInputDeviceRemoved(7);
		assertEquals(2, changes[0]);
		// After exit, added and removed devices are no longer reported, so the count stays at 2.
		watcher.exit();
		watcher.onInputDeviceAdded(8);
		watcher.onInputDeviceRemoved(8);
		assertEquals(2, changes[0]);
	}
}
