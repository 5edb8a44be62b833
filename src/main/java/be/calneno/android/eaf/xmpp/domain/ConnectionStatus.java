/*
 * Status events; XMPPService emits only the two disconnection values.
 */
package be.calneno.android.eaf.xmpp.domain;

public enum ConnectionStatus {
    CONNECTED,
    LOCAL_PEER_DISCONNECTED,
    REMOTE_PEER_DISCONNECTED
}
