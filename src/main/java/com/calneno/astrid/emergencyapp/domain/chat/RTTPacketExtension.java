/*
 * Serializes the user's in-progress text and RTT event type as an rtt element for an outgoing
 * typing packet.
 */
package com.calneno.astrid.emergencyapp.domain.chat;

import org.jivesoftware.smack.packet.PacketExtension;

public class RTTPacketExtension implements PacketExtension {
    private String t;
    private RTTEventType eventType;

    public RTTPacketExtension(String t, RTTEventType eventType) {
        this.t = t;
        this.eventType = eventType;
    }

    @Override
    public String getElementName() {
        return "rtt";
    }

    @Override
    public CharSequence toXML() {
        // The sequence is fixed at 0; for example, text "a<b" with eventTypeNew gives <rtt seq='0'
        // event='new'><t>a&lt;b</t></rtt>.
        return "<rtt seq='0' event='" + eventType.getValue() + "'><t>" + escapeXml(t) + "</t></rtt>";
    }

    // Escapes XML special characters so typed text cannot break the stanza
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first, so the & in entities added by the later replacements is
        // not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    @Override
    public String getNamespace() {
        return null;
    }
}
