package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.LocationProviderChangedEvent;

import app.bus.BusProvider;

/**
 * Posts LocationProviderChangedEvent when a location provider is switched on or off.
 */
public class LocationProviderChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This posts for every broadcast without reading the intent, so repeated broadcasts arrive
        // as separate events.
        BusProvider.getBus().post(new LocationProviderChangedEvent());
    }
}
