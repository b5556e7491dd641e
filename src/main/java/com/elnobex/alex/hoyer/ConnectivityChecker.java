/*
 * isConnected asks ConnectivityManager for the active network. context must be set first, or the
 * call throws NullPointerException.
 */
package com.elnobex.alex.hoyer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application's
 * context when it is created.
 */
final class ConnectivityChecker {
    static Context context;

    /**
     * No manager, or no active network, counts as not connected.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }
}
