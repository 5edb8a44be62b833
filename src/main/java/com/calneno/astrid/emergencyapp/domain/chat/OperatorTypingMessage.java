/*
 * Turns an operator's real-time typing packet into a partial chat entry in the TYPING state,
 * taking the in-progress text from a packet extension instead of the message body.
 */
package com.calneno.astrid.emergencyapp.domain.chat;

import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPTypingMessage;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;

public class OperatorTypingMessage extends XMPPTypingMessage {

    public OperatorTypingMessage(String from, String to, String text, String id) {
        // Operator typing messages carry no RTT event type, so null is passed for it.
        super(from, to, text, id, null);
    }

    public static XMPPMessage from(Message message) {

        return new OperatorTypingMessage(message.getFrom(), message.getTo(), parseT(message), message.getPacketID());
    }

    private static String parseT(Message message) {
        // Returns the "t" value of the first DefaultPacketExtension found; if the packet has none,
        // the text is null.
        for (PacketExtension extension : message.getExtensions()) {
            if (extension instanceof DefaultPacketExtension) {
                return ((DefaultPacketExtension) extension).getValue("t");
            }
        }
        return null;
    }

    @Override
    public MessageState currentState() {
        return MessageState.TYPING;
    }

    @Override
    public boolean isFromOperator() {
        return true;
    }

    @Override
    public boolean isPartial() {
        return true;
    }
}
