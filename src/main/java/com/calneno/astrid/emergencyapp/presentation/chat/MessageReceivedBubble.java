/*
 * The final stage of a message's bubble: once received, later messages with the same packet ID
 * leave it unchanged.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.text.Html;

import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;

public class MessageReceivedBubble extends MessageBubble {

    public MessageReceivedBubble(XMPPMessage message, Context context, int resourceID, Html.ImageGetter imageGetter) {
        super(message, context, resourceID, imageGetter);
    }

    @Override
    public MessageBubble transitionFrom(XMPPMessage message) {
        return this;
    }
}
