package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.DebugFlag;

import app.bus.BusProvider;

/**
 * Posts DebugFlag(connected) when power is plugged in or out.
 */
public class PowerConnectionStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BusProvider.getBus().post(new DebugFlag(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())));
    }
}
