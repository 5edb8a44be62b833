/*
 * Callback for Bluetooth being switched off while a reconnect is attempted.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

public interface IPanicButtonBluetoothManagerListener {
    void onBluetoothOffAndReconnectingEvent();

}
