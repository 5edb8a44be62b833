package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PanicTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The next ping alarm is scheduled first, so the chain continues even if a later step
        // throws. Then the service is restarted if paired, and statistics are uploaded.
        PanicButtonFlicManager.scheduleNextAlarmForPing(context, false);
        Log.e("PanicTimerReceiver", "Every 30 Minutes send the statistics");
        PanicButtonService.startPanicButtonServiceOnlyIfPairedButtonsInPlace(context);
        PanicButtonService.sendStatistics(context);
    }
}
