/*
 * Contract for a component that can be torn down and rebuilt.
 */
package be.calneno.android.eaf.xmpp.application;

public interface Isolate {
    void recreate();
    void terminate();
}
