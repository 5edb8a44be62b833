package be.calneno.android.eaf.xmpp.infrastructure.smack;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The message type the app sends and receives; it hands out its extensions as a List.
 */
public class Message extends org.jivesoftware.smack.packet.Message {

    /**
     * Copies what the app reads from a received Smack message: packet id, from, to, type, body
     * and extensions.
     */
    public static Message mapToSmackAdaptationMessage(org.jivesoftware.smack.packet.Message smackMessage) {
        Message message = new Message();
        message.setPacketID(smackMessage.getPacketID());
        message.setFrom(smackMessage.getFrom());
        message.setTo(smackMessage.getTo());
        message.setType(smackMessage.getType());
        message.setBody(smackMessage.getBody());
        message.addExtensions(smackMessage.getExtensions());
        return message;
    }

    @Override
    public List<PacketExtension> getExtensions() {
        return new ArrayList<PacketExtension>(super.getExtensions());
    }
}
