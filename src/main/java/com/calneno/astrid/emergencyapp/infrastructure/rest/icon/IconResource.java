package com.calneno.astrid.emergencyapp.infrastructure.rest.icon;

import android.content.Context;

import com.koushikdutta.ion.Ion;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

/**
 * Downloads icon images with a plain GET of their URL.
 */
public class IconResource {

	private Context context;

	public IconResource(Context context) {
		this.context = context;
	}

	/**
	 * Writes the body at url to destinationPath, blocking the subscribing thread, and emits the
	 * path of the written file. A failed download is an error.
	 */
	public Observable<String> getRemoteImage(final String url, final String destinationPath) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					File file = Ion.with(context)
							.load(url)
							.write(new File(destinationPath))
							.get();
					subscriber.onNext(file.getPath());
					subscriber.onCompleted();
				} catch (Exception e) {
					subscriber.onError(e);
				}
			}
		});
	}
}
