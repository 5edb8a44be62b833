package be.calneno.android.eaf.xmpp.infrastructure.smack;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.igniterealtime.jbosh.AbstractBody;
import org.igniterealtime.jbosh.BOSHClient;
import org.igniterealtime.jbosh.BOSHClientConfig;
import org.igniterealtime.jbosh.BOSHClientConnEvent;
import org.igniterealtime.jbosh.BOSHClientConnListener;
import org.igniterealtime.jbosh.BOSHClientResponseListener;
import org.igniterealtime.jbosh.BOSHException;
import org.igniterealtime.jbosh.BOSHMessageEvent;
import org.igniterealtime.jbosh.BodyQName;
import org.igniterealtime.jbosh.ComposableBody;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.AlreadyLoggedInException;
import org.jivesoftware.smack.SmackException.ConnectionException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements.Success;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XMPP connection over BOSH (XEP-0124, XMPP over BOSH per XEP-0206), carried by jbosh.
 * One BOSH session per connect(); login() authenticates with Smack's SASLAuthentication,
 * restarts the stream, binds the resource and sends the initial presence.
 */
public class XMPPBOSHConnection extends AbstractXMPPConnection {
    public static final String XMPP_BOSH_NS = "urn:xmpp:xbosh";
    public static final String BOSH_URI = "http://jabber.org/protocol/httpbind";

    private final BOSHConfiguration boshConfiguration;
    private volatile BOSHClient client;
    /**
     * True from the session creation response (with its stream features) until the session ends.
     */
    private volatile boolean connected = false;
    private String sessionID;
    /**
     * One thread that reads the responses in order. jbosh calls its listeners before it frees
     * the request slot, so anything that sends while handling a response (a SASL response, an
     * IQ error reply, the terminate of a broken session) must run off jbosh's thread.
     */
    private final ThreadPoolExecutor readerExecutor;

    public XMPPBOSHConnection(BOSHConfiguration configuration) {
        super(configuration);
        this.boshConfiguration = configuration;
        readerExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "BOSH reader (" + connectionCounterValue + ")");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // The idle thread ends, so a connection that is no longer used holds no thread.
        readerExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    protected void connectInternal() throws SmackException, IOException, XMPPException {
        if (connected) {
            // A new connect, e.g. a login retry, starts from a fresh BOSH session.
            shutdown();
        }
        BOSHClient newClient;
        try {
            BOSHClientConfig clientConfig = BOSHClientConfig.Builder.create(
                    boshConfiguration.getURI(), getServiceName()).build();
            newClient = BOSHClient.create(clientConfig);
            newClient.addBOSHClientConnListener(new SessionListener());
            newClient.addBOSHClientResponseListener(new ResponseReader());
            client = newClient;

            // Session creation request; xmpp:version='1.0' asks for XMPP 1.0 stream features.
            newClient.send(ComposableBody.builder()
                    .setNamespaceDefinition("xmpp", XMPP_BOSH_NS)
                    .setAttribute(BodyQName.createWithPrefix(XMPP_BOSH_NS, "version", "xmpp"), "1.0")
                    .build());
        } catch (Exception e) {
            throw new ConnectionException(e);
        }

        // The session creation response carries the stream features with the SASL mechanisms.
        try {
            saslFeatureReceived.checkIfSuccessOrWaitOrThrow();
        } catch (SmackException e) {
            client = null;
            newClient.close();
            throw e;
        }
        connected = true;
        callConnectionConnectedListener();
    }

    @Override
    public void login(String username, String password, String resource)
            throws XMPPException, SmackException, IOException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        if (authenticated) {
            throw new AlreadyLoggedInException();
        }
        username = username.toLowerCase(Locale.US).trim();

        saslAuthentication.authenticate(username, password, resource);
        restartStream();
        bindResourceAndEstablishSession(resource);

        // The roster must exist before presences arrive, so that the presences received after
        // login can be read from it later.
        getRoster();
        afterSuccessfulLogin(false, false);
    }

    /**
     * Not used by this app.
     */
    @Override
    public void loginAnonymously() throws XMPPException, SmackException, IOException {
        throw new UnsupportedOperationException("Anonymous login is not supported");
    }

    /**
     * XEP-0206 stream restart after SASL success; the server answers with the new stream
     * features (resource binding, session).
     */
    private void restartStream() throws NotConnectedException {
        try {
            client.send(ComposableBody.builder()
                    .setNamespaceDefinition("xmpp", XMPP_BOSH_NS)
                    .setAttribute(BodyQName.createWithPrefix(XMPP_BOSH_NS, "restart", "xmpp"), "true")
                    .setAttribute(BodyQName.create(BOSH_URI, "to"), getServiceName())
                    .build());
        } catch (BOSHException e) {
            throw notConnected(e);
        }
    }

    @Override
    protected void sendPacketInternal(Packet packet) throws NotConnectedException {
        sendElement(packet.toXML().toString());
    }

    @Override
    public void send(PlainStreamElement element) throws NotConnectedException {
        sendElement(element.toXML().toString());
    }

    private void sendElement(String xml) throws NotConnectedException {
        if (client == null) {
            throw new NotConnectedException();
        }
        try {
            client.send(ComposableBody.builder().setPayloadXML(xml).build());
        } catch (BOSHException e) {
            throw notConnected(e);
        }
    }

    private static NotConnectedException notConnected(Throwable cause) {
        NotConnectedException exception = new NotConnectedException();
        exception.initCause(cause);
        return exception;
    }

    /**
     * Ends the BOSH session without notifying the connection listeners; disconnect() notifies.
     */
    @Override
    protected void shutdown() {
        connected = false;
        authenticated = false;
        user = null;
        sessionID = null;
        BOSHClient endedClient = client;
        // Events of the ended session are ignored from here on.
        client = null;
        if (endedClient != null) {
            try {
                // jbosh disposes of the client once the terminate request is answered.
                endedClient.disconnect();
            } catch (Exception e) {
                // The session is gone already (jbosh 0.9 throws a NullPointerException here).
                endedClient.close();
            }
        }
    }

    /**
     * Called when the session breaks without disconnect(): ends it and tells the listeners.
     */
    private void notifyConnectionError(Exception e) {
        shutdown();
        callConnectionClosedOnErrorListener(e);
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getConnectionID() {
        return sessionID;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public boolean isSecureConnection() {
        return boshConfiguration.isUsingSSL();
    }

    @Override
    public boolean isUsingCompression() {
        return false;
    }

    /**
     * Reads the children of every response body: message, iq and presence stanzas go to Smack's
     * stanza parser, the others (stream features, SASL, stream error) are handled here.
     */
    private class ResponseReader implements BOSHClientResponseListener {

        @Override
        public void responseReceived(BOSHMessageEvent event) {
            final Object source = event.getSource();
            final AbstractBody body = event.getBody();
            if (source != client) {
                return;
            }
            readerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (source == client) {
                        read(body);
                    }
                }
            });
        }

        private void read(AbstractBody body) {
            if (sessionID == null) {
                sessionID = body.getAttribute(BodyQName.create(BOSH_URI, "sid"));
            }
            try {
                XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(body.toXML()));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Depth 1 is the <body/> wrapper, depth 2 its children.
                    if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                        readElement(parser);
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                if (connected) {
                    notifyConnectionError(e);
                } else {
                    saslFeatureReceived.reportFailure(new SmackException(e));
                }
            }
        }

        private void readElement(XmlPullParser parser) throws Exception {
            switch (parser.getName()) {
                case "message":
                case "iq":
                case "presence":
                    Packet packet = PacketParserUtils.parseStanza(parser, XMPPBOSHConnection.this);
                    reportStanzaReceived();
                    processPacket(packet);
                    break;
                case "features":
                    parseFeatures(parser);
                    break;
                case "challenge":
                    saslAuthentication.challengeReceived(parser.nextText());
                    break;
                case "success":
                    saslAuthentication.authenticated(new Success(parser.nextText()));
                    break;
                case "failure":
                    saslAuthentication.authenticationFailed(PacketParserUtils.parseSASLFailure(parser));
                    break;
                case "error":
                    throw new StreamErrorException(PacketParserUtils.parseStreamError(parser));
                default:
                    break;
            }
        }
    }

    /**
     * Tells the connection listeners when the BOSH session ends without disconnect().
     */
    private class SessionListener implements BOSHClientConnListener {

        @Override
        public void connectionEvent(final BOSHClientConnEvent event) {
            final BOSHClient source = event.getBOSHClient();
            if (event.isConnected() || source != client) {
                return;
            }
            readerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (source == client) {
                        sessionEnded(event);
                    }
                }
            });
        }

        private void sessionEnded(BOSHClientConnEvent event) {
            if (!connected) {
                // Still in connect(), or ended by shutdown().
                if (event.isError()) {
                    saslFeatureReceived.reportFailure(new ConnectionException(event.getCause()));
                }
                return;
            }
            if (event.isError()) {
                Throwable cause = event.getCause();
                notifyConnectionError(cause instanceof Exception ? (Exception) cause : new Exception(cause));
            } else {
                shutdown();
                for (ConnectionListener listener : getConnectionListeners()) {
                    listener.connectionClosed();
                }
            }
        }
    }
}
