/*
 * Creates a call session through the backend's createSetRouteSession service and emits the answer
 * through an Observable. createSession picks an argument builder by call type and fills in the
 * call option, user, OS string, app version and the account ID for the chosen SIM. doRestCall then
 * sends the arguments with a 6000 ms timeout instead of the invoker's default.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.AbstractRestResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestArgumentsMapBuilder;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestInvoker;

import rx.Observable;
import rx.Subscriber;

public class CreateRouteSetSessionResource extends AbstractRestResource<CreateRouteSetSessionSessionAnswer> {
	public final static String SERVICE_NAME = "createSetRouteSession";

	/**
	 * Milliseconds, passed to the timed getAnswer. It is shorter than RestInvoker's 10000 ms
	 * standard timeout.
	 */
	public static final int CREATE_ROUTE_SET_SESSION_TIMEOUT=6000;

	private Context context;

	public CreateRouteSetSessionResource(RestInvoker invoker, Context applicationContext) {
        super(invoker);
        this.context = applicationContext;
	}
	
	public Observable<CreateRouteSetSessionSessionAnswer> createSession(final User user, CallOption callOption, final Location location, boolean isDirectCall, final boolean registeredPhoneNumberIsFromSim2) {

		RestArgumentsMapBuilder restArgumentsMapBuilder;

        // A non-direct stalking call uses the panic builder with isDirectCall false and, unlike
        // the path below, sends no location.
        if (!isDirectCall && callOption.isStalkingService()) {
            restArgumentsMapBuilder =
                    new CreatePanicSessionRestArgumentsMapBuilder(context, false, registeredPhoneNumberIsFromSim2)
            .withCallOption(callOption)
            .withUser(user)
            .withCurrentOperatingSystem(getOperatingSystem())
            .withCurrentAppVersion(getAppVersion())
            .withDefaultAction()
            .withAccountID(registeredPhoneNumberIsFromSim2 ? user.getAccountIDSim2() : user.getAccountID());

            return doRestCall(restArgumentsMapBuilder);
        }

		CreateSessionRestArgumentsMapBuilder builder;

		// From here on the call is either direct or not a stalking service. A stalking option
		// still gets the panic data; any other option uses the plain session builder.
		if (callOption.isStalkingService()) {
			builder = new CreatePanicSessionRestArgumentsMapBuilder(context, isDirectCall, registeredPhoneNumberIsFromSim2);
		} else {
			builder = new CreateSessionRestArgumentsMapBuilder(registeredPhoneNumberIsFromSim2);
		}

		restArgumentsMapBuilder = builder.withCallOption(callOption)
		.withLocation(location)
				.withUser(user)
        .withCurrentOperatingSystem(getOperatingSystem())
        .withCurrentAppVersion(getAppVersion())
        .withDefaultAction()
        .withAccountID(registeredPhoneNumberIsFromSim2 ? user.getAccountIDSim2() :  user.getAccountID());

		return doRestCall(restArgumentsMapBuilder);
	}

    /**
     * Same steps as the parent's doRestCall, but it calls the public timed getAnswer because the
     * parent's untimed one is private.
     */
    @Override
    public Observable<CreateRouteSetSessionSessionAnswer> doRestCall(final RestArgumentsMapBuilder restArgumentsMapBuilder) {

        return Observable.create(new Observable.OnSubscribe<CreateRouteSetSessionSessionAnswer>() {
            @Override
            public void call(final Subscriber<? super CreateRouteSetSessionSessionAnswer> subscriber) {
                try {
                    subscriber.onNext(getAnswer(restArgumentsMapBuilder.build(), CREATE_ROUTE_SET_SESSION_TIMEOUT));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Utilities.LogError("rest exception", "", e);
                    subscriber.onError(new RuntimeException(e.getMessage()));
                }
            }
        });
    }

    @Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected Class getAnswerClass() {
		return CreateRouteSetSessionSessionAnswer.class;
	}

	private String getOperatingSystem() {
		// For example, "Android,9" on a device running Android 9.
		return "Android," + Build.VERSION.RELEASE;
	}

	/**
	 * If the app's own package cannot be found, the exception is printed and an empty string is
	 * returned.
	 */
	private String getAppVersion() {
		String version = "";
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
