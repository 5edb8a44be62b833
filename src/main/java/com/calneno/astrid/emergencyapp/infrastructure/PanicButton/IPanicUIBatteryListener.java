/*
 * Callback that passes a battery level to the user interface.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

public interface IPanicUIBatteryListener {
    void setBatteryValue(int batteryLevel);
}
