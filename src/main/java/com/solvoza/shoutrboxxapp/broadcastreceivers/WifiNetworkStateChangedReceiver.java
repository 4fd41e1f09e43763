/*
 * Wraps the NetworkInfo from a Wi-Fi network-state broadcast in a NetworkHolder and posts it on
 * the shared bus.
 */
package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.solvoza.shoutrboxxapp.NetworkHolder;

import app.bus.BusProvider;

/**
 * Posts the Wi-Fi network state that came with the broadcast.
 */
public class WifiNetworkStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is absent this is null, and the holder is posted with null anyway.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        BusProvider.getBus().post(new NetworkHolder(networkInfo));
    }
}
