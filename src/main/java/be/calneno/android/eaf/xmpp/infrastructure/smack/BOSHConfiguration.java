package be.calneno.android.eaf.xmpp.infrastructure.smack;

/**
 * Configuration of an XMPPBOSHConnection: the BOSH URL is http(s)://host:port + filePath, and
 * xmppDomain is the XMPP service the session is opened to.
 */
public class BOSHConfiguration extends org.jivesoftware.smack.bosh.BOSHConfiguration {

    public BOSHConfiguration(boolean https, String host, int port, String filePath, String xmppDomain) {
        super(https, host, port, filePath, xmppDomain);
    }
}
