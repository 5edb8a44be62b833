/*
 * Base for real-time-text typing updates. It passes no body and no timestamp to XMPPMessage, so no
 * sentOn attribute is written, and it keeps the typed text and RTT event type in its own fields.
 */
package com.calneno.astrid.emergencyapp.infrastructure.xmpp;

import com.calneno.astrid.emergencyapp.domain.chat.RTTEventType;

public abstract class XMPPTypingMessage extends XMPPMessage {
    private String text;
    private RTTEventType rttEventType;

    public XMPPTypingMessage(String from, String to, String text, String packetID, RTTEventType rttEventType) {
        super(from, to, null, null, packetID);

        this.text = text;
        this.rttEventType = rttEventType;
    }

    public String getT() {
        return text;
    }

    public RTTEventType getRttEventType() {
        return rttEventType;
    }
}
