/*
 * Static helper: only the locale language zh gives 1, whatever the region; every other language
 * gives 0.
 */
package com.brisato.lib.controller;

import android.content.Context;

final class ControllerUtils {

	/**
	 * 1 when the context's locale language is Chinese, else 0.
	 */
	static int getLanguage(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage()) ? 1 : 0;
	}
}
