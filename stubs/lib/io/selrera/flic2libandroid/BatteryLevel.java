/*
 * Stand-in for the Flic 2 Bluetooth button library, a device that this host lacks: the battery
 * level a button reports.
 */
package io.selrera.flic2libandroid;

public class BatteryLevel {
    private final int estimatedPercentage;

    public BatteryLevel(int estimatedPercentage) {
        this.estimatedPercentage = estimatedPercentage;
    }

    /**
     * 1 to 100, or 0 when unknown.
     */
    public int getEstimatedPercentage() {
        return estimatedPercentage;
    }
}
