package com.calneno.astrid.emergencyapp.infrastructure.PanicButton;

//view should be able to listen to flic manager events
public interface IPanicButtonFlicManagerEventListener {
    void onButtonConnectionLostEvent();
    void onButtonReadyEvent();
    void onButtonPressedEvent();
    void onButtonUpOrDown();
    void onButtonErrorEvent(int errorCode);

}
