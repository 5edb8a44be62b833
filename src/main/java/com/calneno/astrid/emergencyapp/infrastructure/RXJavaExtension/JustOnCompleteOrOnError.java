/*
 * Observer base that ignores every emitted item, so subclasses handle only completion and errors.
 */
package com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension;

import rx.Observer;

public abstract class JustOnCompleteOrOnError<T> implements Observer<T> {
	@Override
	public void onNext(T t) {
	}
	@Override
	public abstract void onCompleted();
	@Override
	public abstract void onError(Throwable e);
}
