/*
 * Callbacks for when the operator turns user photo and video upload on or off.
 */
package com.calneno.astrid.emergencyapp.application.chat;

public interface PhotoVideoSessionListener {
    void uploadMediaActivated();
    void uploadMediaDeactivated();
}
