/*
 * Observer base that ignores completion, so subclasses handle only emitted items and errors.
 */
package com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension;

import rx.Observer;

public abstract class JustOnNextOrOnError<T> implements Observer<T> {
	@Override
	public void onCompleted() {
	}
	@Override
	public abstract void onError(Throwable e);
	@Override
	public abstract void onNext(T t);
}
