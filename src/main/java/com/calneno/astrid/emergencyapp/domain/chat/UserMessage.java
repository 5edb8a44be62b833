/*
 * Holds a chat message typed by the user, whose state moves from SENT, set on construction, to
 * ARRIVED once receivedOn records the delivery time.
 */
package com.calneno.astrid.emergencyapp.domain.chat;

import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconParser;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;

import org.joda.time.LocalDateTime;

public class UserMessage extends XMPPMessage {

    private MessageState messageState;

    public UserMessage(String from, String to, String body, LocalDateTime time, String packetID) {
        super(from, to, body, time, packetID);
        this.messageState = MessageState.SENT;
    }

    @Override
    public MessageState currentState() {
        return messageState;
    }

    public void receivedOn(LocalDateTime timestamp) {
        // Overwrites the send timestamp with the delivery time.
        messageState = MessageState.ARRIVED;
        setTimestamp(timestamp);
    }

    public Message toMessageWithEncodedBody(ChatIconParser chatIconParser) {
        // The copy carries the parser-encoded body but, being newly constructed, is back in the
        // SENT state whatever this message's state is.
        return new UserMessage(getFrom(), getTo(), chatIconParser.parseText(getBody()), getTimestamp(), getPacketID());
    }

    public MessageState getMessageState() {
        return messageState;
    }

    @Override
    public boolean isFromOperator() {
        return false;
    }

    @Override
    public boolean isPartial() {
        return false;
    }
}
