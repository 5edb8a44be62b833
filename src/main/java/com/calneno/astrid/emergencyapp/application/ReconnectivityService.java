/*
 * Holds one static OnReconnected callback. whenReconnected replaces any earlier callback, and
 * notifyReconnection runs it when one is set and otherwise does nothing.
 */
package com.calneno.astrid.emergencyapp.application;

public class ReconnectivityService {

    public static OnReconnected onReconnectedInstance;

    public static void whenReconnected(OnReconnected onReconnectedInstance) {
        ReconnectivityService.onReconnectedInstance = onReconnectedInstance;
    }

    public static void notifyReconnection() {
        if (onReconnectedInstance != null)
            onReconnectedInstance.process();
    }

    public static interface OnReconnected {
        public void process();
    }
}
