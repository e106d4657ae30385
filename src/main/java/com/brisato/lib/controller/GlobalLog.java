/*
 * Static pass-throughs to Log.d and Log.e, so callers never pass the tag.
 */
package com.brisato.lib.controller;

import android.util.Log;

/**
 * The library's log, under one tag.
 */
final class GlobalLog {
	private static final String TAG = "BrisatoController";

	static void d(String msg) {
		Log.d(TAG, msg);
	}

	static void e(String msg) {
		Log.e(TAG, msg);
	}
}
