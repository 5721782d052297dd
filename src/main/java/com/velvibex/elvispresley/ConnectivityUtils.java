/*
 * Stores the application context once in init and asks the connectivity service again on every
 * call; init must run first, otherwise these methods and AudioCacheMap.getDirectory fail on a null
 * context.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the platform's ConnectivityManager, for the app context given to init. */
public class ConnectivityUtils {
    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = manager().getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return network != null && network.isConnected();
    }

    /** Downloads start by themselves only on an unmetered network, such as Wi-Fi. */
    public static boolean isAutoDownloadAllowed() {
        // Metering is checked only once a connection is confirmed.
        return isNetworkAvailable() && !manager().isActiveNetworkMetered();
    }
}
