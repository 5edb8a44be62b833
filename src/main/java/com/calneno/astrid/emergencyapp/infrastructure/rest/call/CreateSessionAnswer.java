package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of "createSession". The id is read from "sessionID", or from "sessionId" as the
 * setSessionValues answer spells it.
 */
public class CreateSessionAnswer {

	@SerializedName(value = "sessionID", alternate = {"sessionId"})
	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}
}
