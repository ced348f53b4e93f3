package com.dranorex.fnddjtare;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, as the system's ConnectivityManager reports it.
 */
final class ConnectivityUtil
{
    private ConnectivityUtil()
    {
    }

    static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager)ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
