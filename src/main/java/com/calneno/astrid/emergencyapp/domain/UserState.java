/*
 * Three user states, of which isUserRegistered accepts only REGISTERED.
 */
package com.calneno.astrid.emergencyapp.domain;

public enum UserState {
	INCOMPLETE,
	COMPLETE,
	REGISTERED
}
