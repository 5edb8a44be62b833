package com.calneno.astrid.emergencyapp.infrastructure;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports whether a network connection is active or being set up, as InternetValidator does.
 */
public class ConnectivityService {

    private Context context;

    public ConnectivityService(Context context) {
        this.context = context;
    }

    public boolean hasInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No default network counts as no connection; a network still connecting counts as one.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
