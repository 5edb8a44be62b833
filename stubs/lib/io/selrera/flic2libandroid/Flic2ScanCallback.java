/*
 * Stand-in for the Flic 2 Bluetooth button library, a device that this host lacks: the progress
 * and result of a scan for a new button.
 */
package io.selrera.flic2libandroid;

public interface Flic2ScanCallback {
    /**
     * The app's own mapping (PanicButtonService.getScanWizardErrorMessageResourceId) reads the
     * failure codes 0 to 9, so success lies outside them.
     * Failures this stand-in gives: 0 a scan is already running, 2 no new button was found.
     */
    int RESULT_SUCCESS = 10;

    void onDiscoveredAlreadyPairedButton(Flic2Button button);

    void onDiscovered(String bdAddr);

    void onConnected();

    void onAskToAcceptPairRequest();

    void onComplete(int result, int status, Flic2Button button);
}
