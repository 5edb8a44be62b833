/*
 * Turns connectivity broadcasts into a single reconnection notice for each offline-to-online
 * transition, tracked separately by each receiver instance.
 */
package com.calneno.astrid.emergencyapp.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

public class ConnectivityReceiver extends BroadcastReceiver {
    private final String TAG = "InternetConnectionRcv";
    /**
     * Starts false, so the first broadcast that shows a network also triggers notifyReconnection.
     */
    private boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (isConnected(networkInfo)) {
            // Repeated connected broadcasts, such as a switch between networks with no gap, send
            // no further notice.
            if (!connected) {
                Utilities.LogInfo(TAG, "Notifying reconnection");
                ReconnectivityService.notifyReconnection();
            }
            connected = true;
        } else {
            connected = false;
        }
    }

    private boolean isConnected(NetworkInfo networkInfo) {
        // A network that is still connecting already counts as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
