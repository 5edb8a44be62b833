/*
 * Listens to telephony call state and tells a listener when a call that went off-hook returns to
 * idle. It registers itself with the TelephonyManager in its constructor. A boolean flag makes
 * sure that only an off-hook-to-idle transition produces a callEnded event.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class AstridPhoneStateManager extends PhoneStateListener {

    private static final String TAG = "OngoingCallMonitor";

    public interface Listener {
        void callEnded();
    }

    /**
     * Set on OFFHOOK and cleared on the next IDLE, so an IDLE that follows no off-hook state does
     * not fire callEnded.
     */
    private boolean ongoingCall = false;
    private Listener listener;

    public AstridPhoneStateManager(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registration happens as soon as the object is built; BeanProvider wraps this constructor
        // in a try/catch.
        manager.listen(this, LISTEN_CALL_STATE);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            Utilities.LogInfo(TAG, "new phone state received: CALL_STATE_OFFHOOK");
            ongoingCall = true;

        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            Utilities.LogInfo(TAG, "new phone state received: CALL_STATE_IDLE");

            if (ongoingCall) {
                // Clearing the flag before the callback means repeated IDLE states report a call's
                // end only once.
                ongoingCall = false;
                // setListener must have been called before a call ends, since the listener is
                // dereferenced without a null check.
                listener.callEnded();
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
