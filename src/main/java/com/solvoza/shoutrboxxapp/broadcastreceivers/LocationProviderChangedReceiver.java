package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.EmptyMarker;

import app.bus.BusProvider;

/**
 * Posts EmptyMarker when a location provider is switched on or off.
 */
public class LocationProviderChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BusProvider.getBus().post(new EmptyMarker());
    }
}
