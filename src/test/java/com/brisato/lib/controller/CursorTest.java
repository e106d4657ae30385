/*
 * Robolectric tests that drive the window cursor through ControllerServiceImpl on a 1920 by 1080
 * mdpi screen, where density 1 makes dp equal to pixels. run advances the main looper in 10 ms
 * slices and drains service's cursor thread after each slice, so posted and delayed cursor
 * messages take effect in order. Positions are read from the LayoutParams of the ImageView windows
 * that the cursor adds. The listener records every onCursorShow value.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class CursorTest {
	static final int RES = android.R.drawable.ic_menu_add;

	Activity activity;
	ControllerServiceImpl service;
	WindowCursorService cursor;
	final List<Boolean> shown = new CopyOnWriteArrayList<>();
	final ControllerListener listener = new ControllerListener() {
		public void onKeyEvents(ControllerKeyEvent[] events) {
		}

		public void onCursorShow(boolean show, int mode) {
			shown.add(show);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Frames drawn on their own would move the clock.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		service = new ControllerServiceImpl(activity, listener);
		cursor = (WindowCursorService) service.getCursorService();
	}

	@After
	public void tearDown() {
		service.close();
		ShadowLooper.idleMainLooper();
	}

	/** Moves the clock in 10 ms steps, running what falls due on the main and cursor threads. */
	void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			// Only service's cursor thread is drained here; the cursor threads of the other
			// services made in the refusal test are not.
			if (cursor.cursorThread != null) {
				shadowOf(cursor.cursorThread.getLooper()).idle();
			}
			// A second idle runs any main-looper work queued while the cursor thread was drained.
			ShadowLooper.idleMainLooper();
		}
	}

	List<View> windows() {
		WindowManager wm = (WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = new ArrayList<>();
		// Only ImageViews count, so other views held by the shadow window manager are left out.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof ImageView) {
				views.add(v);
			}
		}
		return views;
	}

	void assertAt(int index, int x, int y) {
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) windows().get(index).getLayoutParams();
		assertEquals("x of window " + index, x, p.x);
		assertEquals("y of window " + index, y, p.y);
	}

	void show() {
		service.getCursorService().createCursor(RES, null);
		// 700 ms gives the show time to add both windows before the test asserts.
		run(700);
	}

	@Test
	public void showAddsTwoWindowsAndReportsShown() {
		show();
		assertEquals(2, windows().size());
		// Both windows share y 540, half of 1080, and sit 975 px apart, at 472 and 1447.
		assertAt(0, 472, 540);
		assertAt(1, 1447, 540);
		assertTrue(service.getCursorService().isCursorShow());
		assertEquals(Boolean.TRUE, shown.get(shown.size() - 1));
	}

	@Test
	public void showIsRefusedOrHandedOnWhereTheGameSaysSo() {
		// A missing file shows nothing, and a second create within 1 s is ignored.
		service.getCursorService().createCursor(0, "/no/such/cursor.png");
		run(200);
		service.getCursorService().createCursor(RES, null);
		run(700);
		assertEquals(0, windows().size());
		assertFalse(service.getCursorService().isCursorShow());

		// In analog mouse mode, no window appears and no show is reported for this service.
		ControllerServiceImpl analog = new ControllerServiceImpl(activity, listener);
		analog.analogMouseMode = true;
		analog.getCursorService().createCursor(RES, null);

		final int[] delegateShows = new int[1];
		final boolean[] running = { true };
		CursorDelegate delegate = new CursorDelegate() {
			public boolean isRunning() {
				return running[0];
			}

			public void showCursor() {
				delegateShows[0]++;
			}

			public void hideCursor() {
			}
		};
		ControllerServiceImpl drawn = new ControllerServiceImpl(activity, listener);
		drawn.cursorDelegate = delegate;
		// With a running delegate, the delegate's showCursor is called once and neither a window
		// nor a report appears.
		drawn.getCursorService().createCursor(RES, null);
		run(700);
		assertEquals(0, windows().size());
		assertEquals(1, delegateShows[0]);
		assertTrue(shown.isEmpty());

		running[0] = false;
		ControllerServiceImpl keycode = new ControllerServiceImpl(activity, listener);
		keycode.keycodeCursorMode = true;
		keycode.cursorDelegate = delegate;
		// The delegate is no longer running. In keycode mode the show is reported at once, before
		// any looper runs, and it is the first report in the list.
		keycode.getCursorService().createCursor(RES, null);
		assertEquals(0, windows().size());
		assertEquals(Boolean.TRUE, shown.get(0));
		assertTrue(keycode.getCursorService().isCursorShow());
		analog.close();
		drawn.close();
		keycode.close();
	}

	@Test
	public void moveByStickStepsAndStopsAtTheEdges() {
		final int[] captured = new int[2];
		service.captureView = new CaptureView() {
			public void setCursorX(int x) {
				captured[0] = x;
			}

			public void setCursorY(int y) {
				captured[1] = y;
			}

			public void setDensity(float density) {
			}

			public void setScreenWidth(int width) {
			}

			public void setScreenHeight(int height) {
			}
		};
		show();
		CursorService c = service.getCursorService();
		// Half deflection moves x from 472 to 482 at once, and to 492 after 20 ms more.
		c.moveByStick(0.5f, 0);
		run(10);
		assertAt(0, 482, 540);
		run(20);
		assertAt(0, 492, 540);
		c.moveByStick(1, 0);
		run(1000);
		// Full deflection for 1 s stops at x 975, and the second window stays 975 px to its right,
		// at 1950.
		assertAt(0, 975, 540);
		assertAt(1, 975 + 975, 540);
		c.moveByStick(0, 1);
		run(1000);
		// Moving down stops at y 1095; the capture view holds the last x and y.
		assertAt(0, 975, 1095);
		assertAt(1, 975 + 975, 1095);
		assertEquals(975, captured[0]);
		assertEquals(1095, captured[1]);
	}

	@Test
	public void setPositionAbsoluteThenRelative() {
		show();
		CursorService c = service.getCursorService();
		// Absolute 100,200 followed by relative -30,50 gives 70,250; the second window always sits
		// 975 px to the right.
		c.setCursorPosition(100, 200, false);
		run(10);
		assertAt(0, 100, 200);
		assertAt(1, 100 + 975, 200);
		c.setCursorPosition(-30, 50, true);
		run(10);
		assertAt(0, 70, 250);
		assertAt(1, 70 + 975, 250);

		// Moves queued before the cursor thread runs are each applied.
		ShadowLooper cursorLooper = shadowOf(cursor.cursorThread.getLooper());
		cursorLooper.pause();
		c.setCursorPosition(10, 0, true);
		c.setCursorPosition(10, 0, true);
		cursorLooper.unPause();
		run(10);
		// 70 + 10 + 10 = 90.
		assertAt(0, 90, 250);
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void orientationChangePlacesBothCursorsForTheNewSize() {
		show();
		// After the switch to portrait at 1080 by 1920, message 1 places the windows at y 960,
		// half of 1920, and at x 265 and 814.
		RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port");
		service.getCursorService().onOrientationChanged();
		run(10);
		assertAt(0, 265, 960);
		assertAt(1, 814, 960);
	}

	@Test
	public void hideKeepsThePositionForTheNextShow() throws InterruptedException {
		show();
		CursorService c = service.getCursorService();
		c.setCursorPosition(100, 200, false);
		run(10);
		// Hiding removes both windows and reports false.
		c.hideCursor();
		run(10);
		assertEquals(0, windows().size());
		assertFalse(c.isCursorShow());
		assertEquals(Boolean.FALSE, shown.get(shown.size() - 1));

		// The sleep lets the next create pass the 1 s guard between creates.
		Thread.sleep(1000);
		show();
		// The next show returns to the position set before the hide.
		assertAt(0, 100, 200);
		assertAt(1, 100 + 975, 200);
		// resetOriginPosition puts the windows back at the starting 472,540 and 1447,540.
		c.resetOriginPosition();
		run(10);
		assertAt(0, 472, 540);
		assertAt(1, 1447, 540);

		c.hideCursorDelayed(300);
		// At 250 ms the delayed hide has not run yet; by 350 ms both windows are gone.
		run(250);
		assertEquals(2, windows().size());
		run(100);
		assertEquals(0, windows().size());
	}

	@Test
	public void edgeRatioShowsTheCursorAgainAtTheNewDistance() throws InterruptedException {
		show();
		CursorService c = service.getCursorService();
		c.setCursorPosition(100, 200, false);
		run(10);
		Thread.sleep(1000);
		List<View> before = windows();
		// A ratio of 0.5 keeps the very same window objects and the 975 px gap.
		c.setEdgeRatio(0.5f);
		run(200);
		assertEquals(before, windows());
		assertAt(1, 100 + 975, 200);

		// The cursor thread, held while the game calls, has the hide still queued.
		ShadowLooper cursorLooper = shadowOf(cursor.cursorThread.getLooper());
		cursorLooper.pause();
		// Once the queued work runs, a ratio of 0.01 ends with two windows again at 100,200 and a
		// gap of 998.
		c.setEdgeRatio(0.01f);
		cursorLooper.unPause();
		run(200);
		assertTrue(c.isCursorShow());
		assertEquals(2, windows().size());
		assertAt(0, 100, 200);
		assertAt(1, 100 + 998, 200);
	}

	@Test
	public void closeRemovesTheWindowsAndEndsTheCursorThread() throws InterruptedException {
		show();
		HandlerThread thread = cursor.cursorThread;
		int reports = shown.size();
		// Closing a shown cursor removes the windows, ends the cursor thread within 1 s and adds
		// no onCursorShow report.
		service.close();
		run(10);
		assertEquals(0, windows().size());
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertEquals(reports, shown.size());
	}
}
