/*
 * Immutable value of one key: type, key code and player order, with the no-argument constructor
 * giving all zeros. equals and hashCode use all three fields.
 */
package com.brisato.lib.controller;

/**
 * One controller key, as the game receives it in a batch.
 */
public final class ControllerKeyEvent {
	public final int type;
	public final int keyCode;
	public final int playerOrder;

	public ControllerKeyEvent() {
		this(0, 0, 0);
	}

	public ControllerKeyEvent(int type, int keyCode, int playerOrder) {
		this.type = type;
		this.keyCode = keyCode;
		this.playerOrder = playerOrder;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ControllerKeyEvent)) {
			return false;
		}
		ControllerKeyEvent e = (ControllerKeyEvent) o;
		return type == e.type && keyCode == e.keyCode && playerOrder == e.playerOrder;
	}

	@Override
	public int hashCode() {
		// For type 0, key 96 and player 2: (0 × 31 + 96) × 31 + 2 = 2978.
		return (type * 31 + keyCode) * 31 + playerOrder;
	}
}
