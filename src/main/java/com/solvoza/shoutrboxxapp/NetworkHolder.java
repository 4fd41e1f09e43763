/*
 * Immutable wrapper that carries one Android NetworkInfo reference, set once at construction.
 */
package com.solvoza.shoutrboxxapp;

import android.net.NetworkInfo;

public class NetworkHolder {
    public final NetworkInfo networkInfo;
    public NetworkHolder(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
}
