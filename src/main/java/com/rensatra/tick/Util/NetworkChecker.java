/*
 * Static helpers that look up the ConnectivityManager on every call through the current Activity.
 * Both need AppState.currentActivity to be set, which the screens here do in onResume.
 */
package com.rensatra.tick.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * Asks the device's ConnectivityManager, through the Activity on screen (AppState.currentActivity).
 */
public class NetworkChecker {

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AppState.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        // getActiveNetworkInfo returns null when no network is active, and that counts as not
        // connected.
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // True when any network offers internet access
    public static boolean isInternetReachable() {
        ConnectivityManager manager = manager();
        // Every network is checked, not only the default one. The capability means a network
        // claims internet access, not that the server answers.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // getNetworkCapabilities can return null for a network that went away between the two
            // calls.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                return true;
        }
        return false;
    }
}
