/*
 * Wraps one blocking REST call in an RxJava Observable. A subclass supplies the service name and
 * answer class, and the shared RestInvoker sends the JSON that a RestArgumentsMapBuilder builds.
 * Nothing is sent until the Observable is subscribed. It then emits one answer and completes, or
 * it emits an error.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.Subscriber;

public abstract class AbstractRestResource<T> {

	protected static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
	
    private RestInvoker<T> restInvoker;

	protected abstract String getServiceName();
	
	protected abstract Class getAnswerClass();
    
    public AbstractRestResource(RestInvoker<T> restInvoker) {
        this.restInvoker = restInvoker;
    }

    public Observable<T> doRestCall(final RestArgumentsMapBuilder builder) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                try {
                    // The builder is read only at subscription time, so each subscription builds
                    // the arguments again and sends a new request.
                    subscriber.onNext(getAnswer(builder.build()));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Utilities.LogError("rest exception", "", e);
                    // Only the message is passed on. The original exception type and stack trace
                    // reach the log but not the subscriber.
                    subscriber.onError(new RuntimeException(e.getMessage()));
                }
            }
        });
    }

	private T getAnswer(JsonObject params) throws ExecutionException, InterruptedException {
		return (T) this.restInvoker.invoke(getServiceName(), params, getAnswerClass());
	}

	public T getAnswer(JsonObject params, int timeOut) throws ExecutionException, InterruptedException {
		return (T) this.restInvoker.invoke(getServiceName(), params, getAnswerClass(), timeOut);
	}
}
