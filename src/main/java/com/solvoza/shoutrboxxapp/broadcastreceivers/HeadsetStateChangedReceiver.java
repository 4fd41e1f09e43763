package com.solvoza.shoutrboxxapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvoza.shoutrboxxapp.EnableFlag;

import app.bus.BusProvider;

/**
 * Posts EnableFlag(plugged) when a headset is plugged in or out.
 */
public class HeadsetStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BusProvider.getBus().post(new EnableFlag(intent.getIntExtra("state", 0) == 1));
    }
}
