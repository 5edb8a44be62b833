/*
 * Stand-in for the Flic 2 Bluetooth button library, a device that this host lacks: one paired
 * button. It keeps its listeners; there is no radio, so the only event it makes itself is onReady
 * when it is connected. Presses are what a run delivers to the listeners (getListeners()); a run
 * takes the button out of reach with dropConnection().
 */
package io.selrera.flic2libandroid;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Flic2Button {
    private final Handler handler;
    private final List<Flic2ButtonListener> listeners = new ArrayList<>();
    private boolean connected;
    private int autoDisconnectTime;

    Flic2Button(Handler handler) {
        this.handler = handler;
    }

    /**
     * The stand-in button is always in range: the first connect makes it ready, and the listeners
     * get onReady on the manager's handler. Connecting a connected button does nothing.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                for (Flic2ButtonListener listener : getListeners()) {
                    listener.onReady(Flic2Button.this, timestamp);
                }
            }
        });
    }

    /**
     * For a run: the button goes out of reach (out of range, or Bluetooth switched off). The
     * listeners get onDisconnect on the manager's handler; the next connect() makes it ready again.
     */
    public void dropConnection() {
        connected = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Flic2ButtonListener listener : getListeners()) {
                    listener.onDisconnect(Flic2Button.this);
                }
            }
        });
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Kept only: the stand-in has no connection to drop.
     */
    public void setAutoDisconnectTime(int seconds) {
        autoDisconnectTime = seconds;
    }

    public void addListener(Flic2ButtonListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Flic2ButtonListener listener) {
        listeners.remove(listener);
    }

    public List<Flic2ButtonListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Null: the stand-in button has reported no battery level.
     */
    public BatteryLevel getLastKnownBatteryLevel() {
        return null;
    }
}
