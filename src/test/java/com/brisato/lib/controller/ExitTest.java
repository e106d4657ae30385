/*
 * Robolectric tests of the exit confirmation, reached through dispatchKeyEvent and
 * onActivityResult. setUp turns on SELECT_FORCE_EXIT in the shared BrisatoConfig singleton, and
 * tearDown turns it off again, because the setting outlives each test. The service gets a null
 * listener, since only exit behaviour is checked. advance moves the main looper's clock.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisato.lib.utils.BrisatoConfig;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	static final int SELECT = KeyEvent.KEYCODE_BUTTON_SELECT;

	Activity activity;
	ControllerServiceImpl service;

	@Before
	public void setUp() {
		BrisatoConfig.getInstance().SELECT_FORCE_EXIT = true;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		service = new ControllerServiceImpl(activity, null);
	}

	@After
	public void tearDown() {
		service.close();
		BrisatoConfig.getInstance().SELECT_FORCE_EXIT = false;
	}

	boolean press(int keyCode) {
		return service.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void secondPressWithinTwoSecondsExits() {
		// The first select is consumed and only shows the tip toast; a second one 1500 ms later
		// finishes the activity.
		assertTrue(press(SELECT));
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		advance(1500);
		assertTrue(press(SELECT));
		assertTrue(activity.isFinishing());
		// The process is killed exactly 300 ms after the exit: not at 299 ms, but at 300 ms.
		advance(299);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		advance(1);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void waitEndsAfterTwoSecondsAndOtherKeysPass() {
		assertFalse(press(KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(press(SELECT));
		// After a 2000 ms wait the earlier press no longer counts, so this select shows a second
		// toast instead of exiting.
		advance(2000);
		assertTrue(press(SELECT));
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());

		// With the setting off, select is not consumed and no toast is shown.
		BrisatoConfig.getInstance().SELECT_FORCE_EXIT = false;
		advance(2000);
		assertFalse(press(SELECT));
		assertFalse(press(SELECT));
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsTheChineseTip() {
		press(SELECT);
		// Under the zh locale the tip text is Chinese.
		assertEquals("再按一次确认退出", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vrTipConfirmedWithTheCloseKeyExits() {
		service.isVRMode = true;
		// In VR mode the tip is an activity started for result with request code 0xffff, and two
		// presses start it only once.
		assertTrue(press(SELECT));
		assertTrue(press(SELECT));
		ShadowActivity game = shadowOf(activity);
		ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
		assertEquals(0xffff, started.requestCode);
		assertNull(game.getNextStartedActivityForResult());
		Intent intent = started.intent;
		assertEquals(VRTipActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3000, intent.getIntExtra("delay", 0));

		VRTipActivity tip = Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) tip.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Press again to exit", text.getText().toString());
		// The close key taken from the intent sets result 101 and finishes the tip.
		assertTrue(tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, intent.getIntExtra("closeKey", 0))));
		assertEquals(101, shadowOf(tip).getResultCode());
		assertTrue(tip.isFinishing());

		// Passing that result back confirms the exit: the game finishes and is killed 300 ms
		// later.
		assertTrue(service.onActivityResult(0xffff, 101));
		assertTrue(activity.isFinishing());
		advance(300);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void vrTipLeftAloneFinishesAndTheGameRuns() {
		service.isVRMode = true;
		press(SELECT);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		VRTipActivity tip = Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
		// Left alone, the tip finishes at 3000 ms, not at 2900 ms.
		advance(2900);
		assertFalse(tip.isFinishing());
		advance(100);
		assertTrue(tip.isFinishing());

		// A cancelled result does not exit, and the next select starts the tip again.
		assertFalse(service.onActivityResult(0xffff, Activity.RESULT_CANCELED));
		assertFalse(activity.isFinishing());
		press(SELECT);
		assertEquals(0xffff, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
