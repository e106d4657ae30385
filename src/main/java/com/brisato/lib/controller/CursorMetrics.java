/*
 * One-method interface for whatever must refresh its screen measurements.
 */
package com.brisato.lib.controller;

interface CursorMetrics {
	void updateScreenMetrics();
}
