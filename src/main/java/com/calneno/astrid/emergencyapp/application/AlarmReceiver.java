package com.calneno.astrid.emergencyapp.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // EmergencyApp has initialised the provider before any receiver runs; initialising it again
        // here would drop the running app's beans (sessions, chat).
        BeanProvider.beanProvider().userUpdateService().checkUserDataTimeStamp();
    }
}
