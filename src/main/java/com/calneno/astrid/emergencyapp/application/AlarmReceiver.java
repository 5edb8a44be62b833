package com.calneno.astrid.emergencyapp.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the provider returned by init on this context to check the stored user data
        // timestamp.
        BeanProvider.init(context).userUpdateService().checkUserDataTimeStamp();
    }
}
