package com.calneno.astrid.emergencyapp.infrastructure.rest.registration;

import com.calneno.astrid.emergencyapp.infrastructure.rest.AbstractRestResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestArgumentsMapBuilder;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestInvoker;

import rx.Observable;

/**
 * Registers one phone number of the user with the device's push token. The body is
 * {"profileID":APPLICATION_ID,"identification":<number>,"deviceToken":<token>,"type":"ANDROID",
 * "confirmationType":""}.
 */
public class RegistrationResource extends AbstractRestResource<RegistrationAnswer> {
	public final static String SERVICE_NAME = "registerUser";

	public RegistrationResource(RestInvoker invoker) {
		super(invoker);
	}

	/**
	 * A failed request arrives as a null answer.
	 */
	public Observable<RegistrationAnswer> registerUser(String formattedPhoneNumber, String deviceToken) {
		RestArgumentsMapBuilder restArgumentsMapBuilder = RestArgumentsMapBuilder.restArgumentsMapBuilder()
				.withProfileID(APPLICATION_ID)
				.withIdentification(formattedPhoneNumber)
				.withDeviceToken(deviceToken)
				.withDefaultType()
				.withDefaultConfirmation();
		return doRestCall(restArgumentsMapBuilder);
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected Class getAnswerClass() {
		return RegistrationAnswer.class;
	}
}
