/*
 * A bubble for a sent message that is waiting for its arrival.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.text.Html;

import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;

public class MessageSentBubble extends MessageBubble {
    public MessageSentBubble(XMPPMessage message, Context context, int resourceID, Html.ImageGetter imageGetter) {
        super(message, context, resourceID, imageGetter);
    }

    @Override
    public MessageBubble transitionFrom(XMPPMessage message) {
        // Only ARRIVED moves on, to a received bubble built from the new message; a late typing
        // update or a repeated sent update keeps this bubble and its text.
        switch (message.currentState()) {
            case ARRIVED:
                return new MessageReceivedBubble(message, getContext(), getResourceID(), imageGetter);
            case TYPING:
            case SENT:
                return this;
        }
        return this;
    }
}
