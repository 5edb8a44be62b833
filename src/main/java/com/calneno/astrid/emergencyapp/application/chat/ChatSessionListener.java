/*
 * Callbacks ChatService makes on the main thread for chat session and connection changes.
 */
package com.calneno.astrid.emergencyapp.application.chat;

public interface ChatSessionListener {
    void operatorEnabledChat(ChatService chatService);
    void operatorIsDisconnected();
    void userIsDisconnected();
    void sessionIsEnded();
    void userAndOperatorAreConnected();
}
