package be.calneno.android.eaf.xmpp.domain;

/**
 * Where and as what to connect: the BOSH endpoint (https, host, port, filePath), the XMPP domain
 * and the resource to bind at login.
 */
public class XMPPConfig {
    private final Boolean https;
    private final String host;
    private final Integer port;
    private final String filePath;
    private final String xmppDomain;
    private final String resource;

    public XMPPConfig(Boolean https, String host, Integer port, String filePath, String xmppDomain,
            String resource) {
        this.https = https;
        this.host = host;
        this.port = port;
        this.filePath = filePath;
        this.xmppDomain = xmppDomain;
        this.resource = resource;
    }

    public Boolean https() {
        return https;
    }

    public String host() {
        return host;
    }

    public Integer port() {
        return port;
    }

    public String filePath() {
        return filePath;
    }

    public String xmppDomain() {
        return xmppDomain;
    }

    public String resource() {
        return resource;
    }
}
