package com.calneno.astrid.emergencyapp.domain.chat;

import android.content.Context;

import com.calneno.astrid.emergencyapp.R;

/**
 * Basic element that represent the state of the message with respect to its delivery.
 *
 */
public enum MessageState {
    /**
     * Declared in lifecycle order; a UserMessage moves from SENT to ARRIVED.
     */
    TYPING(R.string.typing), SENT(R.string.sent), ARRIVED(R.string.arrived);

    private int stringID;

    private MessageState(int stringID) {
        this.stringID = stringID;
    }

    /**
     * Resolved on every call, so the label follows the given Context's resources.
     */
    public String getLabel(Context context) {
        return context.getString(stringID);
    }
}
