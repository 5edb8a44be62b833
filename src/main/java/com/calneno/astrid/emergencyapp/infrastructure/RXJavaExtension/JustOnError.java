package com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension;

import rx.Observer;

/**
 * Observer that drops every item and ignores completion, so subclasses only react to failure.
 */
public abstract class JustOnError<T> implements Observer<T> {
	@Override
	public void onNext(T t) {
	}
	@Override
	public void onCompleted() {
	}
	@Override
	public abstract void onError(Throwable e);
}
