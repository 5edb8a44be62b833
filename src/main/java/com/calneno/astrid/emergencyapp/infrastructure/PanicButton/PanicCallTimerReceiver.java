/*
 * On any broadcast it refreshes the default location, ignoring failures, then calls
 * PanicButtonService.CallPolice. That works without a running service because CallPolice uses only
 * static state and BeanProvider.
 */
package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;

public class PanicCallTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("PanicCallTimerReceiver", "Call police event received");
        try {
            BeanProvider.beanProvider().locationService().updateDefaultLocation();
        } catch (Exception ex) {
        }
        PanicButtonService.CallPolice();
    }
}
