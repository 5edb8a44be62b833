package com.calneno.astrid.emergencyapp.domain.chat;

/**
 * Represents a message which has various states during its lifecycle (e.g. typing, sent, arrived).
 */
public interface TransitionalMessage {
    /**
     * The state at the time of the call; for a UserMessage it may later change from SENT to
     * ARRIVED.
     */
    MessageState currentState();
}
