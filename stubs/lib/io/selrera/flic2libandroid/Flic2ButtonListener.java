/*
 * Stand-in for the Flic 2 Bluetooth button library, a device that this host lacks: the events of
 * one button. Every method does nothing unless overridden.
 */
package io.selrera.flic2libandroid;

public abstract class Flic2ButtonListener {

    public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
    }

    public void onButtonClickOrHold(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold) {
    }

    public void onDisconnect(Flic2Button button) {
    }

    public void onFailure(Flic2Button button, int errorCode, int subError) {
    }

    public void onReady(Flic2Button button, long timestamp) {
    }

    public void onBatteryLevelUpdated(Flic2Button button, BatteryLevel batteryLevel) {
    }
}
