package com.calneno.astrid.emergencyapp;

import androidx.multidex.MultiDexApplication;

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
        PanicButtonService.startPanicButtonServiceOnlyIfPairedButtonsInPlace(getApplicationContext());
    }
}
