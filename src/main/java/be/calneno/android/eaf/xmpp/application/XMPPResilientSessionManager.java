/*
 * Serializes login attempts against one XMPPService: while a retried login is running, further
 * calls get back the same in-flight observable instead of starting another.
 */
package be.calneno.android.eaf.xmpp.application;

import be.calneno.android.eaf.xmpp.infrastructure.Utils;

import rx.Notification;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * A XMPPResilientSessionManager is used to make sure there is only one login with retrial policy
 * ongoing at a time.
 */
public class XMPPResilientSessionManager {
    private String TAG = "XMPPResilientSessionManager";
    private XMPPService xmppService;
    /**
     * True when no login is running; cleared when a login starts and set again by the internal
     * subscriber on completion or error.
     */
    private boolean retrialFinished = true;
    private Observable<Void> ongoingLogin;

    public XMPPResilientSessionManager(XMPPService xmppService) {
        this.xmppService = xmppService;
    }

    public synchronized Observable<Void> loginWithRetrialPolicy(String username, String password,
            Func1<Observable<? extends Notification<?>>, Observable<?>> retryWithDelay) {

        if (retrialFinished) {
            retrialFinished = false;
            // cache() lets the internal subscription and every caller share a single login run, so
            // subscribing again does not repeat it; the work runs on the computation scheduler and
            // results arrive on the Android main thread.
            ongoingLogin = xmppService.login(username, password)
                    .retryWhen(retryWithDelay)
                    .cache()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread());

            ongoingLogin.subscribe(new Observer<Void>() {
                @Override
                public void onCompleted() {
                    retrialFinished = true;
                }

                @Override
                public void onError(Throwable e) {
                    retrialFinished = true;
                }

                @Override
                public void onNext(Void avoid) {
                }
            });
        } else {
            // The credentials passed to this call are ignored; the caller receives the earlier
            // login.
            Utils.LogInfo(TAG, "Denied call to XMPP login: there is already an ongoing login with retrial");
        }

        return ongoingLogin;
    }
}
