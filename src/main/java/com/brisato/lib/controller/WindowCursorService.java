/*
 * Shows a cursor as two overlay windows, one per half of the screen. The second stays a fixed gap
 * to the right of the first, and the first sets the position. createCursor2 builds both views on a
 * "window-cursor" HandlerThread, where WindowCursorHandler messages also drive stick moves,
 * re-orientation and direct positioning. hideCursor posts a CursorRemover to that thread. The view
 * fields are replaced and read under BaseCursorService.lock. Each move updates both windows, calls
 * onCursorMoved and passes the main position to the capture view. A running delegate cursor takes
 * over unless useWindowCursor is set.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

final class WindowCursorService extends BaseCursorService implements CursorService,
		CursorMetrics {

	WindowManager.LayoutParams secondParams = null;
	ImageView secondView = null;
	/**
	 * Gap factor between the two cursors; the constructor and setEdgeRatio accept only values
	 * strictly between 0 and 0.5, otherwise 0.004 stays.
	 */
	float offsetRatio = 0.004f;

	public WindowCursorService(ControllerServiceImpl service, float ratio) {
		super(service);
		if (ratio > 0 && ratio < 0.5) {
			offsetRatio = ratio;
		}
	}

	/**
	 * 画面的左右各有一个，一个是主光标，鼠标位置以此为准，另外一个只是一个附属光标
	 * 
	 * @param screenWidthPixel width of one half of the screen
	 * @param screenHeightPixel height of the screen
	 * @param index 0 for the main cursor, 1 for the second cursor
	 * @param p the layout params to place
	 * @param offsetRatio horizontal offset of the cursors
	 */
	public static void placeCursor(int screenWidthPixel, int screenHeightPixel,
			int index, WindowManager.LayoutParams p, double offsetRatio) {
		// Callers pass the half width. For a 960 by 1080 half and ratio 0.004, the main cursor
		// lands at x = 480 - 7.68 = 472, y = 540, and index 1 at x = 1440 + 7.68 = 1447 in the
		// right half. Any other index leaves p unchanged.
		if (index == 0) {
			p.x = (int) (((float) screenWidthPixel / 2) - screenWidthPixel
					* offsetRatio * 2);
			p.y = (int) (((float) screenHeightPixel / 2));
		} else if (index == 1) {
			p.x = (int) (((float) screenWidthPixel / 2) * 3 + screenWidthPixel
					* offsetRatio * 2);
			p.y = (int) (((float) screenHeightPixel / 2));
		}
	}

	void applyCursorPosition(int x, int y, boolean relative) {

		if (cursorHandler == null) {
			return;
		}

		// Without views there is nothing to move, so queued positions are dropped as well.
		if (cursorParams == null || cursorView == null || windowManager == null) {
			if (cursorHandler != null) {
				cursorHandler.removeMessages(1024);
			}
			return;
		}

		int oldX = cursorParams.x;
		int oldY = cursorParams.y;

		// Relative moves add to the current main position: old (472, 540) plus (10, -5) gives
		// (482, 535).
		if (relative) {
			x += oldX;
			y += oldY;
		}

		cursorParams.x = x;
		cursorParams.y = y;

		// The second cursor sits halfScreenWidth * (1 + 4 * offsetRatio) to the right. That is 975
		// pixels for 960 and 0.004, the same gap placeCursor gives (1447 - 472).
		secondParams.x = (int) (cursorParams.x + halfScreenWidth * (1.0f + offsetRatio * 4));
		secondParams.y = cursorParams.y;
		if (windowManager != null && cursorView != null && cursorParams != null) {
			windowManager.updateViewLayout(cursorView, cursorParams);

			onCursorMoved();
		}

		if (windowManager != null && secondView != null && secondParams != null) {
			windowManager.updateViewLayout(secondView, secondParams);
		}

		// let captureView know the cursor position
		if (controllerService != null && controllerService.captureView != null) {
			// The capture view gets the absolute position, after any relative offset has been
			// added.
			controllerService.captureView.setCursorX(x);
			controllerService.captureView.setCursorY(y);
		}
	}

	/**
	 * Returns false only when the right or bottom limit was crossed, which stops
	 * WindowCursorHandler from queueing the next repeat. It returns true otherwise, including when
	 * there is nothing to move.
	 */
	boolean moveCursor(float ox, float oy) {
		if (cursorParams == null || cursorView == null || windowManager == null) {
			if (cursorHandler != null) {
				cursorHandler.removeMessages(2);
			}
			return true;
		}
		if (cursorHandler == null) {
			return true;
		}

		// Stick values past 0.65 either way snap to full deflection. So 0.7 moves a whole
		// moveStep, while 0.5 with a step of 20 moves 10 pixels.
		if (ox < -0.65f) {
			ox = -1;
		} else if (ox > 0.65f) {
			ox = 1;
		}

		if (oy < -0.65f) {
			oy = -1;
		} else if (oy > 0.65f) {
			oy = 1;
		}

		// Casting truncates toward zero, so a product below 1 in size gives no movement on that
		// axis.
		int offsetX = (int) (ox * moveStep);
		int offsetY = (int) (oy * moveStep);

		int x = cursorParams.x;
		int y = cursorParams.y;
		boolean reachEdge = false;

		int newX = x + offsetX;
		int newY = y + offsetY;

		// Stops repeated stick moves (message 2) at the left edge. The left and top edges do not
		// set reachEdge.
		if (newX < 0) {
			newX = 0;
			cursorHandler.removeMessages(2);
		} else if (newX > halfScreenWidth + 15.0f * density) {

			// The right limit is halfScreenWidth + 15 * density, 990 for a 960 half at density 2.
			// Only a rightward step is clamped to it; a leftward one past the limit keeps its
			// value. reachEdge is set in both cases.
			if (offsetX > 0) {
				newX = halfScreenWidth + (int) (15.0f * density);
			}
			reachEdge = true;
			cursorHandler.removeMessages(2);
		}

		if (newY < 0) {
			newY = 0;
			cursorHandler.removeMessages(2);
		} else if (newY > screenHeight + 15.0f * density) {
			// The bottom limit works the same way, using screenHeight + 15 * density.
			if (offsetY > 0) {
				newY = screenHeight + (int) (15.0f * density);
			}
			reachEdge = true;
			cursorHandler.removeMessages(2);
		}

		cursorParams.x = newX;
		cursorParams.y = newY;

		// The second cursor follows with the same gap as in applyCursorPosition.
		secondParams.x = (int) (newX + halfScreenWidth * (1.0f + offsetRatio * 4));
		secondParams.y = newY;

		if (windowManager != null && cursorView != null && cursorParams != null) {
			windowManager.updateViewLayout(cursorView, cursorParams);

			onCursorMoved();
		}

		if (windowManager != null && secondView != null && secondParams != null) {
			windowManager.updateViewLayout(secondView, secondParams);
		}

		// let captureView know the cursor position
		if (controllerService != null && controllerService.captureView != null) {
			controllerService.captureView.setCursorX(newX);
			controllerService.captureView.setCursorY(newY);
		}

		return !reachEdge;
	}

	void reorientCursor() {
		if (windowManager == null) {
			return;
		}

		if (controllerService.isClose()) {
			return;
		}

		Display display = windowManager.getDefaultDisplay();

		int rotation = display.getOrientation();

		// Metrics are refreshed on every call. Both cursors are re-centred only when the rotation
		// differs from lastOrientation, so a repeat call at the same rotation leaves them in
		// place.
		updateScreenMetrics();

		if (rotation != lastOrientation) {

			if (cursorParams != null && cursorView != null) {
				/*
				 * update the position of cursor
				 */
				placeCursor(halfScreenWidth, screenHeight, 0, cursorParams, offsetRatio);
				if (windowManager != null && cursorView != null && cursorParams != null) {
					windowManager.updateViewLayout(cursorView, cursorParams);
				}
			}

			if (secondParams != null && secondView != null) {

				/*
				 * update the position of cursor
				 */
				placeCursor(halfScreenWidth, screenHeight, 1, secondParams, offsetRatio);
				if (windowManager != null && secondView != null && secondParams != null) {
					windowManager.updateViewLayout(secondView, secondParams);
				}
			}
			lastOrientation = rotation;
		}
	}

	@Override
	public final void updateScreenMetrics() {
		if (controllerService == null) {
			return;
		}
		if (windowManager == null) {
			return;
		}
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		// Integer division keeps the half width whole: 1920 and 1921 pixels both give 960. The
		// capture view receives this half width as its screen width.
		halfScreenWidth = dm.widthPixels / 2;
		screenHeight = dm.heightPixels;

		if (controllerService != null && controllerService.captureView != null) {
			controllerService.captureView.setDensity(density);
			controllerService.captureView.setScreenHeight(screenHeight);
			controllerService.captureView.setScreenWidth(halfScreenWidth);
		}
	}

	@Override
	public final void setEdgeRatio(float ratio) {
		// Only values strictly inside (0, 0.5) that differ from the current one by more than 1e-6
		// are taken. A shown cursor is then hidden and created again so both windows use the new
		// gap.
		if (ratio > 0 && ratio < 0.5) {

			if (Math.abs(ratio - offsetRatio) > 0.000001) {
				offsetRatio = ratio;
				if (isCursorShow()) {
					hideCursor();
					createCursor();
				}
			}
		}
	}

	@Override
	protected final void createCursor2(final int cursorResourceId,
			final String cursorPath) {
		if (controllerService == null || controllerService.mContext == null) {
			return;
		}
		if (controllerService.mContext instanceof Activity) {
			// In analog mouse mode no window cursor is built.
			if (controllerService.isAnalogMouseMode()) {
				return;
			}

			// In keycode cursor mode with an idle delegate, listeners are told the cursor shows,
			// but no window is added.
			if (controllerService.keycodeCursorMode) {
				if (controllerService.cursorDelegate != null && !controllerService.cursorDelegate.isRunning()) {

					controllerService.notifyCursorShow(true, mode); // fake
					return;
				}
			}

			// A request within 1000 ms of the last one is ignored. The time is stamped before the
			// later checks, so a request that returns early below still counts.
			if ((lastCreateTime > 0)
					&& ((System.currentTimeMillis() - lastCreateTime) < 1000L)) {
				Log.w("CursorServiceImpl", "TOO FREQUENT TO CREATE CURSOR!");
				return;
			}

			lastCreateTime = System.currentTimeMillis();

			// When window cursors are not forced and the delegate runs, the delegate shows its own
			// cursor instead.
			if (!useWindowCursor && controllerService != null && controllerService.cursorDelegate != null
					&& controllerService.cursorDelegate.isRunning()) {
				controllerService.cursorDelegate.showCursor();
				return;
			}

			Context c = controllerService.getContext();
			if (c == null) {
				return;
			}

			if (!(c instanceof Activity)) {
				return;
			}

			if (windowManager == null) {
				// The window manager comes from the application context and is reused once
				// obtained.
				windowManager = (WindowManager) c.getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
			}

			cursorResource = cursorResourceId;
			cursorFilePath = cursorPath;

			// On a live cursor thread, the removal that hideCursor posts without delay runs before
			// this creation, which is posted 100 ms later.
			if (isCursorShow()) {
				hideCursor();
			}

			// A new thread and handler are made only when none exists or the old thread has ended.
			if (cursorThread == null || !cursorThread.isAlive()) {
				cursorThread = new HandlerThread("window-cursor");
				cursorThread.start();
				cursorHandler = new WindowCursorHandler(this, cursorThread.getLooper());
			}

			// and inflate the views and add them to WM
			// Views are built on the cursor thread after 100 ms, under the lock shared with
			// CursorRemover and isCursorShow.
			cursorHandler.postDelayed(new Runnable() {
				public void run() {

					if (windowManager == null) {
						return;
					}
					synchronized (BaseCursorService.lock) {

						if (controllerService == null || controllerService.getContext() == null) {
							return;
						}

						// Views still attached are taken off first. If removeView throws, the old
						// reference is simply overwritten by the new view below.
						if (cursorView != null) {
							try {
								if (windowManager != null) {
									windowManager.removeView(cursorView);
									cursorView = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (secondView != null) {
							try {
								if (windowManager != null) {
									windowManager.removeView(secondView);
									secondView = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						cursorView = new ImageView(controllerService.getContext());
						secondView = new ImageView(controllerService.getContext());

						// The image comes from a set bitmap first, then a positive resource id,
						// then a file. A missing file leaves no cursor at all. With none of the
						// three, the views are added without an image.
						if (cursorBitmap != null) {
							cursorView.setImageBitmap(cursorBitmap);
							secondView.setImageBitmap(cursorBitmap);
						} else if (cursorResource > 0) {
							cursorView.setImageResource(cursorResource);
							secondView.setImageResource(cursorResource);
						} else if (cursorFilePath != null) {

							File cursorFile = new File(cursorFilePath);
							if (cursorFile.exists()) {
								cursorView.setImageBitmap(decodeBitmap(cursorFile, cursorWidth, cursorHeight));
								secondView.setImageBitmap(decodeBitmap(cursorFile, cursorWidth, cursorHeight));
							} else {
								cursorView = null;
								secondView = null;
								return;
							}
						}

						cursorView.setScaleType(ImageView.ScaleType.FIT_XY);
						secondView.setScaleType(ImageView.ScaleType.FIT_XY);

						cursorParams = new WindowManager.LayoutParams();

						// Both windows are overlays that never take touch or focus, may extend
						// past the screen edges and keep the screen on. LEFT|TOP gravity makes x
						// and y offsets from the top-left corner.
						cursorParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

						cursorParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

						cursorParams.gravity = Gravity.LEFT | Gravity.TOP;

						// Metrics are read here so that placement uses the current display size.
						updateScreenMetrics();

						// A position saved by CursorRemover is restored; resetOriginPosition sets
						// -1 so the cursor is centred instead.
						if (savedX >= 0 && savedY >= 0) {
							cursorParams.x = savedX;
							cursorParams.y = savedY;
						} else {
							placeCursor(halfScreenWidth, screenHeight, 0, cursorParams, offsetRatio);
						}

						cursorParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
						cursorParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
						cursorParams.format = PixelFormat.RGBA_8888;
						cursorMoved = false;

						try {
							GlobalLog.e("ADD VIEW: " + cursorView);

							windowManager.addView(cursorView, cursorParams);
						} catch (Exception e) {
							e.printStackTrace();
							// If adding fails, the reference is cleared, so isCursorShow counts
							// only windows that were added.
							cursorView = null;
						}

						secondParams = new WindowManager.LayoutParams();

						secondParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
						secondParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						secondParams.gravity = Gravity.LEFT | Gravity.TOP;

						updateScreenMetrics();

						// The second cursor follows the restored main x with the usual gap rather
						// than a saved value of its own.
						if (savedX >= 0 && savedY >= 0) {
							secondParams.x = (int) (cursorParams.x + halfScreenWidth
									* (1.0f + offsetRatio * 4));
							secondParams.y = savedY;
						} else {
							placeCursor(halfScreenWidth, screenHeight, 1, secondParams, offsetRatio);
						}

						secondParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
						secondParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
						secondParams.format = PixelFormat.RGBA_8888;

						try {
							GlobalLog.e("ADD VIEW2: " + secondView);
							windowManager.addView(secondView, secondParams);
						} catch (Exception e) {
							e.printStackTrace();
							secondView = null;
						}

						/**
						 * reposition the cursors according to the current
						 * screen orientation
						 */
						reorientCursor();

						// Message 256 makes the handler call onCursorCreated half a second later
						// on the cursor thread.
						if (cursorHandler != null) {
							cursorHandler.sendEmptyMessageDelayed(256,
									500);
						}

						// Listeners hear the new state only while the controller service is open.
						if (controllerService != null && !controllerService.isClose()) {
							controllerService.notifyCursorShow(isCursorShow(), mode);
						}
					}
				}

			}, 100L);
		}
	}

	@Override
	public final void hideCursor() {

		GlobalLog.e("PREPARE CURSOR2");
		if (controllerService == null || controllerService.getContext() == null) {
			return;
		}

		if (!useWindowCursor && controllerService != null && controllerService.cursorDelegate != null
				&& controllerService.cursorDelegate.isRunning()) {
			// The running delegate hides its own cursor, and the window views are left untouched.
			controllerService.cursorDelegate.hideCursor();
			return;
		}

		if (windowManager == null) {
			return;
		}

		// With no views there is nothing to remove.
		if (this.cursorView == null && this.secondView == null) {

			GlobalLog.e("CURSOR is null");
			cursorView = null;
			secondView = null;
			return;
		}
		disableDpad();

		// Deactivating and dropping queued stick repeats first keeps moves from running while
		// removal is pending.
		cursorActive = false;
		cursorHandler.removeMessages(2);

		// remove the cursor view on WM
		if (cursorHandler != null) {
			// Removal runs on the cursor thread under the shared lock, where the views are also
			// built.
			cursorHandler.post(new CursorRemover(this));
		}

	}

	@Override
	public final boolean isCursorShow() {

		// In keycode cursor mode with an idle delegate, the answer is the fakeCursorShow flag,
		// matching the notice createCursor2 sends without building windows.
		if (controllerService != null && controllerService.keycodeCursorMode) {
			if (controllerService.cursorDelegate != null && !controllerService.cursorDelegate.isRunning()) {
				return fakeCursorShow;	// fake show cursor
			}
		}
		if(windowManager == null)
			{
			return false;
			}
		
		// Reading under the lock sees a creation or removal either before or after it runs, never
		// halfway.
		synchronized (BaseCursorService.lock) {
			return cursorView != null || secondView != null;
		}
	}


	@Override
	public final void resetOriginPosition() {
		// -1 tells the next creation to centre the cursors instead of restoring a saved spot.
		savedX = -1;
		savedY = -1;
		// The windows belong to the cursor thread, so they are moved there.
		if (cursorHandler == null) {
			return;
		}
		// Both windows are re-centred on the cursor thread using the metrics last read.
		cursorHandler.post(new Runnable() {
			public void run() {
				if (cursorParams != null && cursorView != null && windowManager != null) {
					/*
					 * update the position of cursor
					 */
					placeCursor(halfScreenWidth, screenHeight, 0, cursorParams, offsetRatio);
					if (windowManager != null && cursorView != null && cursorParams != null) {
						windowManager.updateViewLayout(cursorView, cursorParams);
					}
				}

				if (secondParams != null && secondView != null && windowManager != null) {

					/*
					 * update the position of cursor
					 */
					placeCursor(halfScreenWidth, screenHeight, 1, secondParams, offsetRatio);
					if (windowManager != null && secondView != null && secondParams != null) {
						windowManager.updateViewLayout(secondView, secondParams);
					}
				}
			}
		});
	}
}
