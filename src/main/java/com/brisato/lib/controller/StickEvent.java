package com.brisato.lib.controller;

/**
 * A stick event, as StickSnapshot holds it.
 */
final class StickEvent {
}
