/*
 * Event type posted on the bus when external power connects or disconnects.
 */
package com.solvoza.shoutrboxxapp;

public class PowerConnectionChangedEvent {
    public PowerConnectionChangedEvent(boolean connected) {
    }
}
