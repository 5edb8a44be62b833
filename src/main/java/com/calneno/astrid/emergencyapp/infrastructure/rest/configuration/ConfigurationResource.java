/*
 * Each public getter picks a group key and passes it to getConfiguration, which builds the request
 * arguments and hands them to the inherited doRestCall. The overrides at the end name the service
 * and the answer type for that call, so the two groups differ only in the key they send.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.configuration;

import com.calneno.astrid.emergencyapp.infrastructure.rest.AbstractRestResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestArgumentsMapBuilder;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestInvoker;

import rx.Observable;

/**
 * Fetches one configuration group. The body is {"profileID":APPLICATION_ID,"keys":[<group>]}.
 */
public class ConfigurationResource extends AbstractRestResource<ConfigurationAnswer> {
	public final static String SERVICE_NAME = "getConfiguration";

	/**
	 * Group names sent in the "keys" array, one per request.
	 */
	static final String CALL_OPTIONS_KEY = "callicon";
	static final String CHAT_ICONS_KEY = "chaticon";

	public ConfigurationResource(RestInvoker invoker) {
		super(invoker);
	}

	public Observable<ConfigurationAnswer> getCallOptions() {
		return getConfiguration(CALL_OPTIONS_KEY);
	}

	public Observable<ConfigurationAnswer> getChatIcons() {
		return getConfiguration(CHAT_ICONS_KEY);
	}

	/**
	 * A failed request arrives as a null answer.
	 */
	private Observable<ConfigurationAnswer> getConfiguration(String key) {
		// Only the single given key is sent, so a request asks for exactly one group.
		RestArgumentsMapBuilder restArgumentsMapBuilder = RestArgumentsMapBuilder.restArgumentsMapBuilder()
				.withProfileID(APPLICATION_ID)
				.withKeys(key);
		return doRestCall(restArgumentsMapBuilder);
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected Class getAnswerClass() {
		// Type that the answer body of a request is read into.
		return ConfigurationAnswer.class;
	}
}
