/*
 * Declares callbacks for the three stages of a call: started, canceled and ended.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

public interface CallListener {
    void callStarted();
    void callCanceled();
    void callEnded();
}
