/*
 * Shows the textStr extra in a bare TextView. It reads closeKey, which defaults to the select
 * button, and delay, which defaults to 3000 ms. A main-looper runnable finishes the activity when
 * the delay ends. Finishing without setResult gives the caller RESULT_CANCELED, while the close
 * key sets 101 first.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Shows the exit tip in VR. A press of closeKey confirms with result 101; otherwise it finishes by
 * itself after delay ms.
 */
public class VRTipActivity extends Activity {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int closeKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("textStr"));
		setContentView(text);
		closeKey = getIntent().getIntExtra("closeKey", KeyEvent.KEYCODE_BUTTON_SELECT);
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, getIntent().getIntExtra("delay", 3000));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == closeKey) {
			setResult(101);
			finish();
			return true;
		}
		// Other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
