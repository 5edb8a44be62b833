/*
 * Wraps a message from the operator as a chat entry that is always complete and already in the
 * ARRIVED state.
 */
package com.calneno.astrid.emergencyapp.domain.chat;

import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;

import org.joda.time.LocalDateTime;

public class OperatorMessage extends XMPPMessage {

    public OperatorMessage(String from, String to, String body, LocalDateTime time, String packetID) {
        super(from, to, body, time, packetID);
    }

    /**
     * Stamps the message with the local clock at conversion time, not with a time carried in the
     * packet.
     */
    public static XMPPMessage from(Message msg) {
        return new OperatorMessage(msg.getFrom(), msg.getTo(), msg.getBody(), LocalDateTime.now(), msg.getPacketID());
    }

    @Override
    public MessageState currentState() {
        return MessageState.ARRIVED;
    }

    @Override
    public boolean isFromOperator() {
        return true;
    }

    @Override
    public boolean isPartial() {
        return false;
    }
}
