/*
 * Builds an outgoing real-time typing packet from the user's current text and RTT event type,
 * attaching an RTTPacketExtension that carries both.
 */
package com.calneno.astrid.emergencyapp.domain.chat;

import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconParser;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPTypingMessage;

public class UserTypingMessage extends XMPPTypingMessage {

    public UserTypingMessage(String from, String to, String text, String packetID, RTTEventType rttEventType) {
        super(from, to, text, packetID, rttEventType);
        // The extension is built from the text given at construction, so later encoding needs a
        // new message.
        this.addExtension(new RTTPacketExtension(getT(), rttEventType));
    }

    @Override
    public MessageState currentState() {
        return MessageState.TYPING;
    }

    public Message toMessageWithEncodedBody(ChatIconParser parser) {
        // Encoding builds a new message instead of changing this one, so the new attached
        // extension holds the parser-encoded text.
        return new UserTypingMessage(getFrom(), getTo(), parser.parseText(getT()), getPacketID(), getRttEventType());
    }

    @Override
    public boolean isFromOperator() {
        return false;
    }

    @Override
    public boolean isPartial() {
        return true;
    }

}
