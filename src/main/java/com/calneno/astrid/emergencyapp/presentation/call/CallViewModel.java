/*
 * Carries out a call option according to its type. Tel dials the number through the dialer
 * service, and also asks the call service to manage the option asynchronously, logging success or
 * failure. MailTo opens a mail view for the address, and WWW opens the URL. Any other type only
 * logs an error.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.domain.call.CallOptionType;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnCompleteOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

public class CallViewModel {

    private static String TAG = "CallViewModel";

    /**
     * Minimum gap in milliseconds between two manage requests.
     */
    private static final long OPEN_SESSION_TIMEOUT = 1000;
    /**
     * Static, so every CallViewModel shares it. It starts at 0, so the first call always passes
     * the check.
     */
    private static long mLastOpenSessionTime = 0;

    public void makeCall(CallOption callOption, Context context) {
        if (callOption.getType() == CallOptionType.Tel) {
            BeanProvider.beanProvider().dialerService().callNumber(callOption.getCallActionParameter(), context, BeanProvider.beanProvider().callService());

            long now = System.currentTimeMillis();
            // Example: calls at 5000 and 5600 both dial, but only the first is managed. A call at
            // 6001 is managed, because the gap is measured from the last call that passed.
            if ((now - mLastOpenSessionTime) > OPEN_SESSION_TIMEOUT) {
                mLastOpenSessionTime = now;
                BeanProvider.beanProvider().callService().asyncManageCallOption(callOption).subscribe(new JustOnCompleteOrOnError<String>() {
                    @Override
                    public void onCompleted() {
                        Utilities.LogInfo(TAG, "Succeeded to manage call option");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utilities.LogError(TAG, "Error when managing call option", e);
                    }
                });
            }
        } else if (callOption.getType() == CallOptionType.MailTo) {
            // fromParts encodes the address as the scheme-specific part, so characters in it are
            // not parsed as URI syntax.
            Uri mailUri = Uri.fromParts("mailto", callOption.getCallActionParameter(), null);

            context.startActivity(new Intent(Intent.ACTION_VIEW, mailUri));
        } else if (callOption.getType() == CallOptionType.WWW) {
            Uri url = Uri.parse(callOption.getCallActionParameter());

            context.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } else Log.e(TAG, "A new option has been added and it is not handeled " + callOption.getType());
    }
}
