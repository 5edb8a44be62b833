/*
 * Turns chat messages into a ListView of bubbles, one per packet ID. The first message with an ID
 * creates a bubble, later ones let the current bubble pick its successor, and the row list is
 * rebuilt after each change.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;

import java.util.LinkedHashMap;

public class ChatAdapter extends ArrayAdapter<MessageBubble> {

    private Html.ImageGetter imageGetter;
    private int resourceID;
    private int bubbleMargin;
    /**
     * Keeps insertion order, and re-putting an existing ID keeps its place, so a message keeps its
     * row as it moves from typing to sent to received.
     */
    private LinkedHashMap<String, MessageBubble> messages = new LinkedHashMap<>();
    private int operatorBackgroundColor;
    private int userBackgroundColor;

    public ChatAdapter(Context context, int resourceId, Html.ImageGetter imageGetter) {
        super(context, resourceId);
        this.resourceID = resourceId;
        this.imageGetter = imageGetter;
    }

    public void processMessage(XMPPMessage message) {
        String packetID = message.getPacketID();
        MessageBubble existingMessage = messages.get(packetID);
        if (existingMessage == null) {
            MessageBubble newMessage = MessageBubble.from(message, getContext(), resourceID, imageGetter);
            messages.put(packetID, newMessage);
        } else {
            messages.put(packetID, existingMessage.transitionFrom(message));
        }

        // Copies the map into the adapter so its count matches the map.
        clear();
        addAll(messages.values());
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(resourceID, null);
        }

        // The index follows map order, which is the order the items were copied in.
        MessageBubble message = (MessageBubble) messages.values().toArray()[position];
        message.updateView(v);
        return v;
    }
}
