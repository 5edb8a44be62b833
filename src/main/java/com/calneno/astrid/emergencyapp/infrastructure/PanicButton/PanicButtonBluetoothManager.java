package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Follows the Bluetooth adapter's state while the panic button service runs. Switching Bluetooth
 * off and on is logged in the Bluetooth statistics, and when it comes back on the listener is told
 * so the buttons can be connected again.
 */
public class PanicButtonBluetoothManager {
    private static final String TAG = "PanicButtonBluetoothManager";

    private Context context;
    private IPanicButtonBluetoothManagerListener listener;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.i(TAG, "Bluetooth state " + state);
            if (state == BluetoothAdapter.STATE_OFF) {
                PanicButtonEventHandler.LogBluetoothConnectionSwitchedOff(context);
            } else if (state == BluetoothAdapter.STATE_ON) {
                PanicButtonEventHandler.LogBluetoothConnectionSwitchedOn(context);
                listener.onBluetoothOffAndReconnectingEvent();
            }
        }
    };

    public PanicButtonBluetoothManager(Context context, IPanicButtonBluetoothManagerListener listener) {
        this.context = context;
        this.listener = listener;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From Android 13 (TIRAMISU) a receiver registered at run time states whether other apps
        // may reach it. The state change comes from the system, which reaches it either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(bluetoothStateReceiver, filter);
        }
    }

    public void Unregister() {
        context.unregisterReceiver(bluetoothStateReceiver);
    }
}
