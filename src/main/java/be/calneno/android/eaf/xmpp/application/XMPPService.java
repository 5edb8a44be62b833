/*
 * Wraps a Smack BOSH connection in RxJava streams. The constructor builds the connection from an
 * XMPPConfig and attaches listeners: incoming chat packets become Message events, and closed
 * connections or unavailable presences become ConnectionStatus events. login opens and
 * authenticates the connection when subscribed, and pause, terminate and logout close it. The
 * listeners share a lifecycle field, so only an ACTIVE service reports disconnections. A
 * login-in-progress flag keeps connection-closed callbacks during doLogin silent, and the username
 * saved at login is reused to recognise the remote peer's presence.
 */
package be.calneno.android.eaf.xmpp.application;

import static be.calneno.android.eaf.xmpp.domain.ConnectionStatus.LOCAL_PEER_DISCONNECTED;
import static be.calneno.android.eaf.xmpp.domain.ConnectionStatus.REMOTE_PEER_DISCONNECTED;
import static be.calneno.android.eaf.xmpp.infrastructure.Utils.LogError;
import static be.calneno.android.eaf.xmpp.infrastructure.Utils.LogInfo;

import be.calneno.android.eaf.xmpp.domain.ConnectionStatus;
import be.calneno.android.eaf.xmpp.domain.XMPPConfig;
import be.calneno.android.eaf.xmpp.domain.XMPPPresenceFilter;
import be.calneno.android.eaf.xmpp.infrastructure.smack.BOSHConfiguration;
import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;
import be.calneno.android.eaf.xmpp.infrastructure.smack.XMPPBOSHConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

import rx.Notification;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class XMPPService {
    /**
     * Delay in seconds before checkRemotePeerAvailable reads the roster, giving presence
     * information time to arrive.
     */
    private static final int TIME_TO_WAIT_FOR_AVAILABILITY_OF_REMOTE_PEER = 5;
    private static final String TAG = "XMPPService";
    private final ServiceDiscoveryManager serviceDiscoveryManager;
    private final EntityCapsManager entityCapsManager;    
    private XMPPBOSHConnection connection;
    /**
     * Receives a disconnection reason only while the lifecycle is ACTIVE; it completes on a normal
     * logout and gets onError when disconnecting fails.
     */
    private PublishSubject<ConnectionStatus> connectionStatusSubject;
    /**
     * Hot stream fed by the chat packet listener; a subscriber only sees messages that arrive
     * after it subscribes.
     */
    private PublishSubject<Message> messageSubject;
    private XMPPResilientSessionManager resilientSessionManager;
    private List<PacketListener> packetListeners;
    /**
     * Read by notifyDisconnection; doLogin, authentication and successful reconnection set ACTIVE,
     * pause sets PAUSED and terminate sets TERMINATED.
     */
    private LifeCycleStatus lifeCycleStatus = LifeCycleStatus.ACTIVE;
    /**
     * Set at the start of doLogin and cleared only once login succeeds, so connection-closed
     * callbacks raised meanwhile are not reported as a local disconnection.
     */
    private boolean disconnectingWhileLoggingIn = false;
    private XMPPConfig xmppConfig;
    private String username;
    private String password;

    /**
     * PAUSED and TERMINATED both suppress status notifications; only TERMINATED is reported by
     * isTerminated.
     */
    private enum LifeCycleStatus {
        ACTIVE, PAUSED, TERMINATED
    }


    public XMPPService(XMPPConfig xmppConfig) {
        this.xmppConfig = xmppConfig;

        BOSHConfiguration config = new BOSHConfiguration(xmppConfig.https(), xmppConfig.host(),
            xmppConfig.port(), xmppConfig.filePath(),
            xmppConfig.xmppDomain());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);

        connection = new XMPPBOSHConnection(config);
        
        // register the disco feature before login
        serviceDiscoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);       
        serviceDiscoveryManager.addFeature("psap:feature");               

        // Enabled before any login so the feature set, including the one added above, is
        // advertised through presence caps from the first session.
        entityCapsManager = EntityCapsManager.getInstanceFor(connection);
        entityCapsManager.enableEntityCaps();

        resilientSessionManager = new XMPPResilientSessionManager(this);
        packetListeners = new ArrayList<>();

        connection.addConnectionListener(new XMPPConnectionListener());
        // Only unavailable presences reach this listener; the listener itself decides whether the
        // sender is the remote peer.
        connection.addPacketListener(new RemotePeerDisconnectedPacketListener(), new XMPPPresenceFilter(Presence.Type.unavailable));

        messageSubject = PublishSubject.create();
        connectionStatusSubject = PublishSubject.create();
        // The chat listener is attached when messageSubject subscribes, on a new thread, so
        // message delivery is wired up asynchronously just after construction; each chat packet is
        // then pushed into messageSubject.
        Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(final Subscriber<? super Message> subscriber) {
                connection.addPacketListener(new MessagePacketListener(subscriber), MessageTypeFilter.CHAT);
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(messageSubject);
    }

    /**
     * Nothing connects until this is subscribed, and each subscription runs doLogin again on the
     * subscribing thread, emitting a single null and completing, or passing the exception to
     * onError.
     */
    public Observable<Void> login(final String userName, final String password) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    LogInfo(TAG, "Trying to connect");
                    doLogin(userName, password);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogError(TAG, "Error when connecting to XMPP", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Retrying is delegated to the resilient session manager, which was built with this service in
     * the constructor.
     */
    public Observable<Void> loginWithRetrialPolicy(String userName, String password, Func1<Observable<? extends Notification<?>>, Observable<?>> retryPolicy) {
        return resilientSessionManager.loginWithRetrialPolicy(userName, password, retryPolicy);
    }

    /**
     * Order matters: connect must succeed before login, and the from mode is set in between so
     * outgoing packets carry the user's address as sender.
     */
    private void doLogin(String userName, String password) throws Exception {
        try {
            disconnectingWhileLoggingIn = true;
            // Reset to ACTIVE so a session that was paused or terminated reports disconnections
            // again after this login.
            lifeCycleStatus = LifeCycleStatus.ACTIVE;
            
            this.username = userName;  // kept to compare with the sender of unavailable presences
            this.password = password;            
            
            connection.connect();
            connection.setFromMode(XMPPConnection.FromMode.USER);
            connection.login(userName, password, xmppConfig.resource());
            LogInfo(TAG, "CONNECTED and AUTHENTICATED to XMPP with sessionId " + userName);
            
            disconnectingWhileLoggingIn = false;
        } catch (Exception e) {
            LogError(TAG, "Failed trying to connect", e);
            // Rethrown so login can hand the failure to its subscriber's onError.
            throw e;
        }
    }

    /**
     * Drops the event when PAUSED or TERMINATED, so a deliberate pause or terminate does not
     * surface as a disconnection.
     */
    private void notifyDisconnection(ConnectionStatus disconnectionReason) {
        if (isActive()) {
            connectionStatusSubject.onNext(disconnectionReason);
        }       
    }

    /**
     * Waits a few seconds for any subscription to happen,
     * after which the remote peer's presence is checked in the roster.
     */
    public void checkRemotePeerAvailable() {
        // The timer emits one tick after five seconds and then completes, so the check runs once,
        // in onCompleted, on the Android main thread.
        Observable.timer(TIME_TO_WAIT_FOR_AVAILABILITY_OF_REMOTE_PEER, TimeUnit.SECONDS)
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        if (isConnectedAndAuthenticated()) {
                            Presence presence = connection.getRoster().getPresence(
                                    username + ".intern@" + xmppConfig.xmppDomain());
                            // Smack returns an unavailable presence when the roster has none for
                            // that address, so an unknown peer is also reported as disconnected.
                            if (presence.getType().equals(Presence.Type.unavailable)) {
                                LogInfo(TAG, "REMOTE_PEER is unavailable in roster");
                                notifyDisconnection(REMOTE_PEER_DISCONNECTED);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogError(TAG, "Error when waiting to check remote peer presence", e);
                    }

                    @Override
                    public void onNext(Long aLong) {
                    }
                });
    }


    /**
     * A normal disconnect completes the status stream, after which getStatuses subscribers receive
     * nothing more; a NotConnectedException ends it with onError instead.
     */
    public void logout() {
        try {
            connection.disconnect();
            connectionStatusSubject.onCompleted();
        } catch (SmackException.NotConnectedException e) {
            LogError(TAG, "Error when disconnecting from XMPP", e);
            connectionStatusSubject.onError(e);
        }
    }


    /**
     * ProviderManager is static in Smack, so the provider applies to every connection in the
     * process, not only this one.
     */
    public void addIQProvider(String elementName, String namespace, Object provider) {
        ProviderManager.addIQProvider(elementName, namespace, provider);
    }

    public void addCustomPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        packetListeners.add(packetListener);
        connection.addPacketListener(packetListener, packetFilter);
    }

    public Observable<Message> getMessages() {
        return messageSubject;
    }

    /**
     * The packet is sent on a computation thread when subscribed, and the single true result is
     * delivered on the Android main thread; a not-connected failure arrives through onError.
     */
    public Observable<Boolean> send(final Message message) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    connection.sendPacket(message);
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (SmackException.NotConnectedException e) {
                    LogError(TAG, "Error when sending message", e);
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread());
    }
    
    /**
     * Fire-and-forget: a not-connected failure is only logged, and the caller receives no signal.
     */
    public void send(IQ iq){
        try {
            connection.sendPacket(iq);
        } catch (SmackException.NotConnectedException e) {
            LogError(TAG, "Error when sending IQ", e);            
        }
    }

    public boolean isConnectedAndAuthenticated() {
        return connection.isConnected() && connection.isAuthenticated();
    }

    /**
     * Listeners and managers registered in the constructor remain attached to the previous
     * connection, not to the one set here.
     */
    void setConnection(XMPPBOSHConnection connection) {
        this.connection = connection;
    }
    
    public Observable<ConnectionStatus> getStatuses() {
        return connectionStatusSubject;
    }

    /**
     * TERMINATED is set first so the disconnect that follows raises no status event; then the
     * message stream completes, logout runs if connected (also ending the status stream), and
     * custom listeners are detached.
     */
    public void terminate() {
        lifeCycleStatus = LifeCycleStatus.TERMINATED;
        if (messageSubject != null) {
            messageSubject.onCompleted();
        }
        if (connection.isConnected()) {
            logout();
        }
        clearCustomPacketListeners();
    }

    private void clearCustomPacketListeners() {
        for (PacketListener listener : packetListeners) {
            connection.removePacketListener(listener);
        }
        packetListeners.clear();
    }

    /**
     * Disconnects without completing the status stream, so a later login can reuse it; PAUSED
     * keeps the resulting close callback from reporting a disconnection.
     */
    public void pause() {
        lifeCycleStatus = LifeCycleStatus.PAUSED;
        if (isConnectedAndAuthenticated()) {
            try {
                connection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                connectionStatusSubject.onError(e);
            }
        }
    }

    public boolean isTerminated() {
        return LifeCycleStatus.TERMINATED.equals(lifeCycleStatus);
    }

    public boolean isActive() {
        return LifeCycleStatus.ACTIVE.equals(lifeCycleStatus);
    }

    /**
     * Turns Smack connection events into lifecycle changes and LOCAL_PEER_DISCONNECTED events.
     */
    private class XMPPConnectionListener implements ConnectionListener {

        @Override
        public void connected(XMPPConnection connection) {
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            lifeCycleStatus = LifeCycleStatus.ACTIVE;
        }

        @Override
        public void connectionClosed() {
            // Skipped while doLogin is running; failures there reach callers through login's
            // onError instead.
            if (!disconnectingWhileLoggingIn) {
                LogInfo(TAG, "User got DISCONNECTED when status is " + lifeCycleStatus.toString());

                notifyDisconnection(LOCAL_PEER_DISCONNECTED);
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            if (!disconnectingWhileLoggingIn) {
                LogError(TAG, "User got DISCONNECTED with exception when status is "
                              + lifeCycleStatus.toString(), e);

                notifyDisconnection(LOCAL_PEER_DISCONNECTED);
            }
        }

        @Override
        public void reconnectingIn(int seconds) {

        }

        /**
         * Custom feature: additional presence check for remote peer.
         */
        @Override
        public void reconnectionSuccessful() {
            // ACTIVE has to be set before the check, otherwise notifyDisconnection would drop a
            // missing remote peer.
            lifeCycleStatus = LifeCycleStatus.ACTIVE;
            checkRemotePeerAvailable();
        }

        @Override
        public void reconnectionFailed(Exception e) {

        }
    }

    private class RemotePeerDisconnectedPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            if (packet.getFrom().contains(username)
                && isConnectedAndAuthenticated()) {
                LogInfo(TAG, "REMOTE_PEER became unavailable");
                notifyDisconnection(REMOTE_PEER_DISCONNECTED);
            }
        }
    }



    /**
     * Bridges Smack's callback to the subscriber created in the constructor; the cast below holds
     * because the listener is registered with the chat message filter.
     */
    private class MessagePacketListener implements PacketListener {
        private final Subscriber<? super Message> subscriber;

        public MessagePacketListener(Subscriber<? super Message> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void processPacket(Packet packet) {
            Message message = Message.mapToSmackAdaptationMessage((org.jivesoftware.smack.packet.Message) packet);
            subscriber.onNext(message);
        }
    }
}
