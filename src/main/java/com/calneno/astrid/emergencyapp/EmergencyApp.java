package com.calneno.astrid.emergencyapp;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.multidex.MultiDexApplication;

import com.calneno.astrid.emergencyapp.application.ConnectivityReceiver;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonService;

public class EmergencyApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // BeanProvider must be initialised first, because initServices reaches its services
        // through BeanProvider.beanProvider().
        BeanProvider.init(getApplicationContext());
        initServices();
    }

    private void initServices() {
        BeanProvider.beanProvider().gcmRegistrationService().generateRegistrationId();
        BeanProvider.beanProvider().userUpdateService().checkUserDataTimeStamp();
        PanicButtonService.startPanicButtonServiceOnlyIfPairedButtonsInPlace(getApplicationContext());
        // Since Android 7 a receiver declared in the manifest gets no connectivity changes, so the
        // one that reports a network return to ReconnectivityService lives as long as the app.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
