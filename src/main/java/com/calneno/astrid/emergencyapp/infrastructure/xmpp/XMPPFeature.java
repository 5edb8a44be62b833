/*
 * Models a custom IQ stanza that carries a feature command, written as a query element in the
 * psap:feature namespace. The element holds an optional id, an optional timestamp, and always an
 * action and a mode. Callers fill it through the setters before sending. The timestamp can be
 * given either as a LocalDateTime or as text in the shared day/month/year pattern.
 * XMPPFeatureFilter picks instances of this class out of incoming traffic.
 */
package com.calneno.astrid.emergencyapp.infrastructure.xmpp;

import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class XMPPFeature extends IQ {
    /**
     * The same pattern both writes and parses timestamps, so a value written by getChildElementXML
     * can be read back by setTimestamp(String).
     */
    public static final DateTimeFormatter PSAP_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");

    private String action, mode, id;
    private LocalDateTime timestamp;

    /**
     * Returns a fresh random UUID string, for use as a stanza or feature id.
     */
    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public CharSequence getChildElementXML() {
        // Builds the child element by string concatenation: optional parts first, then action and
        // mode, then the closing tag.
        String result = "<query xmlns='" + XMPPAstridConfig.FEATURE_XMLNS + "'>";
        if (id != null) {
            result += "<id>" + id + "</id>";
        }
        if (timestamp != null) {
            result += "<timestamp>" + timestamp.toString(PSAP_DATE_TIME_FORMATTER) + "</timestamp>";
        }
        result += "<action>" + action + "</action><mode>" + mode + "</mode>";

        result += "</query>";
        return result;
    }

    @Override
    protected void addCommonAttributes(XmlStringBuilder xml) {
        // The client namespace attribute is written ahead of the attributes that the superclass
        // adds.
        xml.attribute("xmlns", "jabber:client");
        super.addCommonAttributes(xml);
    }

    public String getAction() {
        return action;
    }

    public String getMode() {
        return mode;
    }

    public String getId() {
        return id;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTimestamp(String timestamp) {
        // The text must match the dd/MM/yyyy HH:mm:ss pattern; Joda's parse throws
        // IllegalArgumentException when it does not.
        this.timestamp = LocalDateTime.parse(timestamp, PSAP_DATE_TIME_FORMATTER);
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
}
