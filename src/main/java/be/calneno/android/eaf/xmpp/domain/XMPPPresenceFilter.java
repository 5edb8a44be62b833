/*
 * Accepts only Presence packets whose type equals the one given at construction; the Presence
 * check runs first, so the cast cannot fail, and a null type throws when accept is called.
 */
package be.calneno.android.eaf.xmpp.domain;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class XMPPPresenceFilter implements PacketFilter {
    private Presence.Type type;

    public XMPPPresenceFilter(Presence.Type type) {
        this.type = type;
    }

    @Override
    public boolean accept(Packet packet) {
        return new PacketTypeFilter(Presence.class).accept(packet)
               && type.equals(((Presence) packet).getType());
    }
}
