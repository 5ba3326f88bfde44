/*
 * Answers connectivity questions from ConnectivityManager's active network, read afresh on each
 * call.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online; the app hands it its context when it starts. */
public final class NetworkChecker {
    /**
     * Set in the application's onCreate; a call made while it is null throws NullPointerException.
     */
    static Context context;

    private NetworkChecker() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no manager or no active network both give null, which callers read as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A connected mobile network gives false here but true from isConnected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
