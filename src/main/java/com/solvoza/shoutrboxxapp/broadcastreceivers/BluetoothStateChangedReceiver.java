/*
 * Turns the Bluetooth adapter's state-change broadcast into a BluetoothStateChangedEvent on the
 * shared bus, with 1 for on and 0 for off.
 */
package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.BluetoothStateChangedEvent;

import app.bus.BusProvider;

/**
 * Posts BluetoothStateChangedEvent(1) when Bluetooth is on and BluetoothStateChangedEvent(0) when
 * it is off.
 */
public class BluetoothStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to ERROR, which matches neither branch. The turning-on and
        // turning-off states also match neither branch, so they post nothing.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            BusProvider.getBus().post(new BluetoothStateChangedEvent(1));
        } else if (state == BluetoothAdapter.STATE_OFF) {
            BusProvider.getBus().post(new BluetoothStateChangedEvent(0));
        }
    }
}
