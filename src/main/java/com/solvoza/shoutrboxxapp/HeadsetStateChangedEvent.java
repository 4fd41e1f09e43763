/*
 * Event type posted on the bus when a headset's plug state changes.
 */
package com.solvoza.shoutrboxxapp;

public class HeadsetStateChangedEvent {
    public HeadsetStateChangedEvent(boolean plugged) {
    }
}
