/*
 * Turns power connect and disconnect broadcasts into a PowerConnectionChangedEvent on the shared
 * bus.
 */
package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.PowerConnectionChangedEvent;

import app.bus.BusProvider;

/**
 * Posts PowerConnectionChangedEvent(connected) when power is plugged in or out.
 */
public class PowerConnectionStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_POWER_CONNECTED, including a null action, yields false,
        // i.e. disconnected.
        BusProvider.getBus().post(new PowerConnectionChangedEvent(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())));
    }
}
