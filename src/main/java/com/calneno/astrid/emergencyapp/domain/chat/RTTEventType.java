package com.calneno.astrid.emergencyapp.domain.chat;

/**
 * Specifies the type of the RTT (Real Time Text) messages being sent.
 */
public enum RTTEventType {
    /**
     * The value is written into the rtt element's event attribute.
     */
    eventTypeReset("reset"),
    eventTypeNew("new");

    private String value;

    RTTEventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
