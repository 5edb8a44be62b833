/*
 * Response of the setSessionValues service, filled by Gson from the JSON fields outcome, sessionId
 * and message named in the annotations.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import com.calneno.astrid.emergencyapp.infrastructure.rest.GenericMessage;
import com.google.gson.annotations.SerializedName;

public class SetSessionValuesAnswer {

	@SerializedName("outcome")
	private GenericMessage outcome;

	@SerializedName("sessionId")
	private String sessionId;

	@SerializedName("message")
	private GenericMessage message;
}
