/*
 * Keeps one XMPPService behind a replaceable reference so it can be terminated and rebuilt from
 * the same XMPPConfig. Most operations first call handleNullOrUninitializedIsolate, which
 * recreates the service when it is null or reports terminated, and then delegate to it. send(IQ),
 * isConnected and isActive instead do nothing, or return false, when there is no live service.
 */
package be.calneno.android.eaf.xmpp.application;

import be.calneno.android.eaf.xmpp.domain.ConnectionStatus;
import be.calneno.android.eaf.xmpp.domain.XMPPConfig;
import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;

import rx.Notification;
import rx.Observable;
import rx.functions.Func1;

/**
 * Wraps an XMPPService that can be terminated and recreated on demand; calls made
 * while it is missing or terminated recreate it first.
 */
public class XMPPIsolateService implements Isolate {
    /**
     * Null after terminate until the next recreate.
     */
    private XMPPService xmppService;
    private XMPPConfig xmppConfig;

    public XMPPIsolateService(XMPPConfig xmppConfig) {
        this.xmppConfig = xmppConfig;
        this.initialize();
    }

    /**
     * Builds a fresh service from the stored config; the previous instance is not terminated here,
     * so recreate calls terminate first.
     */
    private void initialize() {
        xmppService = new XMPPService(xmppConfig);
    }

    @Override
    public void recreate() {
        terminate();
        initialize();
    }

    @Override
    public void terminate() {
        // The guard makes repeated terminate calls do nothing, and nulling the reference makes the
        // next guarded call rebuild the service.
        if (xmppService != null) {
            xmppService.terminate();
            xmppService = null;
        }
    }

    public Observable<Void> loginWithRetrialPolicy(String username, String password,
            Func1<Observable<? extends Notification<?>>, Observable<?>> retrialPolicy) {
        handleNullOrUninitializedIsolate();
        return xmppService.loginWithRetrialPolicy(username, password, retrialPolicy);
    }

    public Observable<ConnectionStatus> getStatuses() {
        handleNullOrUninitializedIsolate();
        return xmppService.getStatuses();
    }

    public void addIQProvider(String elementName, String namespace, Object provider) {
        handleNullOrUninitializedIsolate();
        xmppService.addIQProvider(elementName, namespace, provider);
    }

    public void addCustomPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        handleNullOrUninitializedIsolate();
        xmppService.addCustomPacketListener(packetListener, packetFilter);
    }

    public Observable<Boolean> send(Message message) {
        handleNullOrUninitializedIsolate();
        return xmppService.send(message);
    }

    /**
     * Unlike the other operations this does not recreate the service: with no live service the IQ
     * is dropped without notice.
     */
    public void send(IQ iq) {
        if (xmppService != null && !xmppService.isTerminated()) {
            xmppService.send(iq);
        }
    }

    public Observable<Message> getMessages() {
        handleNullOrUninitializedIsolate();
        return xmppService.getMessages();
    }

    public boolean isConnected() {
        // Checks for null and terminated first, so the delegate is only queried on a live
        // instance; the short-circuit keeps the call off a null reference.
        return (xmppService != null && !xmppService.isTerminated()) && xmppService.isConnectedAndAuthenticated();
    }

    /**
     * Condition for the lazy rebuild; when the reference is null, the terminate step inside
     * recreate does nothing.
     */
    private void handleNullOrUninitializedIsolate() {
        if (xmppService == null || xmppService.isTerminated()) {
            recreate();
        }
    }

    public boolean isActive(){
        return (xmppService != null && !xmppService.isTerminated()) && xmppService.isActive();
    }

    public void pause() {
        xmppService.pause();
    }

    public Observable<Void> login(String username, String password){
        handleNullOrUninitializedIsolate();
        return xmppService.login(username, password);
    }

    public void checkRemotePeerAvailable() {
        handleNullOrUninitializedIsolate();
        xmppService.checkRemotePeerAvailable();
    }
}
