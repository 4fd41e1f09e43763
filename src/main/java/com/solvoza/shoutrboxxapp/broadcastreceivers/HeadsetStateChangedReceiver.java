/*
 * Turns each headset plug broadcast into a HeadsetStateChangedEvent on the shared bus.
 */
package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.HeadsetStateChangedEvent;

import app.bus.BusProvider;

/**
 * Posts HeadsetStateChangedEvent(plugged) when a headset is plugged in or out.
 */
public class HeadsetStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a "state" extra of exactly 1 counts as plugged. A missing extra defaults to 0, so
        // it is reported as unplugged.
        BusProvider.getBus().post(new HeadsetStateChangedEvent(intent.getIntExtra("state", 0) == 1));
    }
}
