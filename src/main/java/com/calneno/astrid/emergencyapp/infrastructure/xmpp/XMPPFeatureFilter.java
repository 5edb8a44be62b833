/*
 * Packet filter that accepts only XMPPFeature IQs, so a listener registered with it receives
 * nothing else.
 */
package com.calneno.astrid.emergencyapp.infrastructure.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class XMPPFeatureFilter implements PacketFilter {
    @Override
    public boolean accept(Packet packet) {
        return packet instanceof XMPPFeature;
    }
}
