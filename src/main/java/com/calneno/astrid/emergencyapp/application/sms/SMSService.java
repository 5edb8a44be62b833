/*
 * Sends the emergency message by SMS, but only while the device has no internet connection. The
 * text comes from SMSFormatter and goes to BuildConfig.SMS_NUMBER. When the user has a second
 * phone number, a second copy is sent with that number in place of the first. The smsSent flag
 * lets a single send through until resetSMSSentFlag is called or sending throws.
 */
package com.calneno.astrid.emergencyapp.application.sms;

import android.location.Location;
import android.telephony.SmsManager;

import com.calneno.astrid.emergencyapp.BuildConfig;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSService {

    private SMSFormatter smsFormatter;
    /**
     * Set before sending so that repeated calls while offline don't send again; cleared on an
     * exception so that the next call retries.
     */
    private boolean smsSent;

    public SMSService(SMSFormatter smsFormatter) {
        this.smsFormatter = smsFormatter;
    }

    public void sendSMS(User user, Location location, long locationFixTimeInMillis, CallOption callOption) {
        // With internet available nothing is sent and the flag is left untouched.
        if (!BeanProvider.beanProvider().connectivityService().hasInternetConnection()) {
            if (!smsSent) {
                String smsContent = smsFormatter.getSMSContent(user, location, locationFixTimeInMillis, callOption);
                Utilities.LogError("Sending SMS", smsContent);
                smsSent = true;
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // divideMessage splits text longer than one SMS into parts, which
                    // sendMultipartTextMessage delivers as one message.
                    ArrayList<String> parts = smsManager.divideMessage(smsContent);
                    smsManager.sendMultipartTextMessage(BuildConfig.SMS_NUMBER,
                            null, parts, null, null);

                    if (user.getPhoneNumber2() != null) {
                        // Only the first occurrence of the primary number is swapped; quote and
                        // quoteReplacement make characters such as + or $ in the numbers literal
                        // rather than regex syntax.
                        smsContent = smsContent.replaceFirst(Pattern.quote(user.getPhoneNumber().getFormattedNumber()),
                                Matcher.quoteReplacement(user.getPhoneNumber2().getFormattedNumber()));
                        ArrayList<String> partsForPhone2 = smsManager.divideMessage(smsContent);
                        smsManager.sendMultipartTextMessage(BuildConfig.SMS_NUMBER,
                                null, partsForPhone2, null, null);
                    }

                } catch (Exception e) {
                    // An exception from either send clears the flag, so the next offline call
                    // sends both messages again.
                    smsSent = false;
                    Utilities.LogError("Sending SMS", e.toString());
                }
            } else {
                // After a successful send, further calls only log.
                Utilities.LogError("Sending SMS", "false");
            }
        }
    }

    public void resetSMSSentFlag() {
        smsSent = false;
    }
}
