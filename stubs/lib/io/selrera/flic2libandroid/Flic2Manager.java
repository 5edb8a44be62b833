/*
 * Stand-in for the Flic 2 Bluetooth button library, a device that this host lacks: the manager
 * that keeps the paired buttons and runs scans. One button is taken to be in range and ready to
 * pair; a scan finds it unless it is already paired. All callbacks run on the handler given to
 * initAndGetInstance. The manager lives as long as the process (the buttons are not stored).
 */
package io.selrera.flic2libandroid;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Flic2Manager {
    private static final String BUTTON_IN_RANGE_ADDRESS = "02:00:00:00:00:01";
    // Failure codes as the app reads them (PanicButtonService.getScanWizardErrorMessageResourceId).
    private static final int RESULT_FAILED_ALREADY_SCANNING = 0;
    private static final int RESULT_FAILED_NO_NEW_BUTTONS_FOUND = 2;

    private static Flic2Manager instance;

    private final Handler handler;
    private final List<Flic2Button> buttons = new ArrayList<>();
    private Flic2Button buttonInRange;
    private Runnable runningScan;

    private Flic2Manager(Handler handler) {
        this.handler = handler;
    }

    /**
     * The first call makes the manager; later calls return it.
     */
    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new Flic2Manager(handler);
        }
        return instance;
    }

    /**
     * Null before initAndGetInstance.
     */
    public static Flic2Manager getInstance() {
        return instance;
    }

    public List<Flic2Button> getButtons() {
        return new ArrayList<>(buttons);
    }

    /**
     * The scan runs on the handler: it discovers the button in range, connects to it, pairs it and
     * completes with RESULT_SUCCESS. If that button is already paired, it completes with no new
     * button found; if a scan is running, with already scanning.
     */
    public void startScan(final Flic2ScanCallback callback) {
        if (runningScan != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(RESULT_FAILED_ALREADY_SCANNING, 0, null);
                }
            });
            return;
        }
        runningScan = new Runnable() {
            @Override
            public void run() {
                runningScan = null;
                if (buttonInRange != null && buttons.contains(buttonInRange)) {
                    callback.onDiscoveredAlreadyPairedButton(buttonInRange);
                    callback.onComplete(RESULT_FAILED_NO_NEW_BUTTONS_FOUND, 0, null);
                    return;
                }
                callback.onDiscovered(BUTTON_IN_RANGE_ADDRESS);
                callback.onConnected();
                buttonInRange = new Flic2Button(handler);
                buttonInRange.setConnected(true);
                buttons.add(buttonInRange);
                callback.onComplete(Flic2ScanCallback.RESULT_SUCCESS, 0, buttonInRange);
            }
        };
        handler.post(runningScan);
    }

    /**
     * A scan that has not run yet is dropped without a callback.
     */
    public void stopScan() {
        if (runningScan != null) {
            handler.removeCallbacks(runningScan);
            runningScan = null;
        }
    }

    public void forgetButton(Flic2Button button) {
        buttons.remove(button);
        button.setConnected(false);
    }
}
