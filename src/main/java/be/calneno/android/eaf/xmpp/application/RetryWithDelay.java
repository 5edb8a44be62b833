/*
 * Retry policy for Rx retryWhen: each error notification either schedules a resubscription after a
 * fixed delay in seconds or, once the attempt budget is used up, passes the error on.
 */
package be.calneno.android.eaf.xmpp.application;

import java.util.concurrent.TimeUnit;

import rx.Notification;
import rx.Observable;
import rx.functions.Func1;

/**
 * A Rx library function to conveniently add retry policies on observables.
 */
public class RetryWithDelay implements Func1<Observable<? extends Notification<?>>,
        Observable<?>> {
    private final int maxRetries;
    private final int retryDelay;
    /**
     * Counts errors over the instance's whole life and is never reset.
     */
    private int retryCount;

    public RetryWithDelay(int maxRetries, int retryDelay) {
        this.maxRetries = maxRetries;
        this.retryDelay = retryDelay;
        this.retryCount = 0;
    }

    @Override
    public Observable<?> call(Observable<? extends Notification<?>> onErrorObservable) {
        return onErrorObservable
                .flatMap(new Func1<Notification<?>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Notification<?> notification) {
                        // The pre-increment makes maxRetries count attempts: with 3, the first and
                        // second errors each wait and then retry, and the third fails.
                        if (++retryCount < maxRetries) {
                            return Observable.timer(retryDelay, TimeUnit.SECONDS);
                        }

                        return Observable.error(notification.getThrowable());
                    }
                });
    }
}
