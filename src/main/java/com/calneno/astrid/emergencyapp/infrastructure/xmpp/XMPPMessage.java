/*
 * Base for chat stanzas exchanged with the PSAP. The constructor fixes the type to chat and stores
 * the sender, recipient, body and packet id. An optional timestamp is kept and written as a sentOn
 * attribute in day/month/year format. Subclasses must state whether the message comes from the
 * operator and whether it is partial.
 */
package com.calneno.astrid.emergencyapp.infrastructure.xmpp;

import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import com.calneno.astrid.emergencyapp.domain.chat.TransitionalMessage;

import java.util.UUID;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class XMPPMessage extends Message implements TransitionalMessage {
    public static final DateTimeFormatter PSAP_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");

    private LocalDateTime timestamp;

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The timestamp may be null; in that case no sentOn attribute is emitted.
     */
    public XMPPMessage(String from, String to, String body, LocalDateTime timestamp, String packetID) {
        setFrom(from);
        setTo(to);
        setBody(body);
        setPacketID(packetID);
        setType(Type.chat);
        this.timestamp = timestamp;
    }

    @Override
    protected void addCommonAttributes(XmlStringBuilder xml) {
        xml.attribute("xmlns", "jabber:client");
        // With timestamp null the attribute is omitted, so only timed messages carry sentOn.
        if (timestamp != null) {
            xml.attribute("sentOn", timestamp.toString(PSAP_DATE_TIME_FORMATTER));
        }
        super.addCommonAttributes(xml);
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public abstract boolean isFromOperator();

    public abstract boolean isPartial();
}
