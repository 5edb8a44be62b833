package com.calneno.astrid.emergencyapp.infrastructure.rest.registration;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of "registerUser". An empty or missing account ID counts as a failed registration.
 */
public class RegistrationAnswer {

	@SerializedName(value = "accountID", alternate = {"accountId"})
	private String accountID;

	public String getAccountID() {
		return accountID;
	}
}
