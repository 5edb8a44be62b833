package com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension;

import rx.Observer;

/**
 * Observer whose completion and failure are no-ops, so subclasses handle only items.
 */
public abstract class JustOnNext<T> implements Observer<T> {
	@Override
	public void onCompleted() {
	}
	@Override
	public void onError(Throwable e) {
	}
	@Override
	public abstract void onNext(T t);
}
