/*
 * Calls the setSessionValues REST service in two forms and returns the answer as an RxJava
 * Observable. The full form sends the user's profile, call option, location and client details
 * through a CreateSessionRestArgumentsMapBuilder. The short form sends only a new location through
 * a SetSessionRestArgumentsMapBuilder. Both hand the builder to the parent's doRestCall, which is
 * given the service name and answer class by this class's overrides.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.rest.AbstractRestResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestInvoker;

import rx.Observable;

public class SetSessionValuesResource extends AbstractRestResource<SetSessionValuesAnswer> {

	public static final String SERVICE_NAME = "setSessionValues";

	private Context context;

	public SetSessionValuesResource(RestInvoker restInvoker, Context context) {
		super(restInvoker);
		this.context = context;
	}

	public Observable<SetSessionValuesAnswer> setSessionValues(String sessionToken, User user,
			CallOption callOption, Location location,
			Long lastModified, boolean useSecondSim) {

		// The action is always the default "call", and the session token is set last through the
		// base builder's withSessionID.
		return doRestCall(new CreateSessionRestArgumentsMapBuilder(useSecondSim).withCallOption(callOption)
				.withLocation(location)
				.withUser(user)
				.withCurrentOperatingSystem(getOperatingSystem())
				.withCurrentAppVersion(getAppVersion())
				.withDefaultAction()
				.withSessionID(sessionToken));
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected Class getAnswerClass() {
		return SetSessionValuesAnswer.class;
	}

	public Observable<SetSessionValuesAnswer> setSessionValues(String sessionToken, Location location) {
		return doRestCall(SetSessionRestArgumentsMapBuilder.builder()
				.withLocation(location)
				.withSessionID(sessionToken));
	}

	private String getOperatingSystem() {
		// Joins the platform name and release with a comma and no space; release 13 gives
		// "Android,13".
		return new StringBuilder().append("Android,").append(Build.VERSION.RELEASE).toString();
	}

	/**
	 * Falls back to an empty string when the package lookup throws NameNotFoundException; the
	 * error is printed and not rethrown.
	 */
	private String getAppVersion() {
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
