/*
 * Immutable event object that wraps a single final int value.
 */
package com.solvoza.shoutrboxxapp;

public class BluetoothStateChangedEvent {
    public final int intValue;

    public BluetoothStateChangedEvent(int value) {
        intValue = value;
    }
}
