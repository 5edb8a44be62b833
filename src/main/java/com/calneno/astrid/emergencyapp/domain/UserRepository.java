/*
 * Persists the registered user and a temporary user as JSON through SecureSharedPreferences, which
 * wraps a private SharedPreferences file. The same secure store also holds a modification
 * timestamp and the terms-accepted flag. Gson is built with DateSerializer so that LocalDate
 * fields are stored as arrays. Reading the registered user copies the stored timestamp onto it.
 * Reading the temporary user falls back to the registered one when no temporary user is stored.
 * Every write uses a synchronous commit.
 */
package com.calneno.astrid.emergencyapp.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calneno.astrid.emergencyapp.infrastructure.security.SecureSharedPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.LocalDate;

public class UserRepository {

	private static final String TAG = "UserRepository";
	private static final String USER_KEY = "astrid_user";
	private static final String PREFS_KEY = "astrid_preferences";
	private static final String TEMP_USER_KEY = "temp_astrid_user";
	private static final String TIMESTAMP_KEY = "user_timestamp";

	private static final String SETTINGS_TC_ACCEPTED = "termsandconditionsaccepted";
	private static final String PASS_PHRASE = "PASS_PHRASE_PLACEHOLDER";
	private SecureSharedPreferences secureSharedPreferences;
	private Gson gson;
	private SharedPreferences sharedPreferences;

	public UserRepository(Context context) {
		sharedPreferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		try {
			secureSharedPreferences = new SecureSharedPreferences(sharedPreferences, PASS_PHRASE);
		} catch (Exception e) {
			// The cause is dropped, and the constructor fails so that no instance exists without
			// the secure store.
			throw new RuntimeException("Unable to create secure preferences");
		}
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(LocalDate.class, new DateSerializer());

		gson = gsonBuilder.create();
	}

	public void storeRegisteredUser(User user) {
		String json = gson.toJson(user);
		secureSharedPreferences.edit().putString(USER_KEY, json).commit();
	}

	public void storeTemporaryUser(User user) {
		String json = gson.toJson(user);
		secureSharedPreferences.edit().putString(TEMP_USER_KEY, json).commit();
	}

	public boolean isUserRegistered() {
		User registeredUser = getRegisteredUser();
		return registeredUser != null && registeredUser.getState().equals(
				UserState.REGISTERED);
	}

	public User getRegisteredUser() {
		try {
			String userString = getRegisteredUserString();
			// Gson returns null for the empty default. getRegisteredUser then either returns null
			// directly or throws on setLastModified, which the catch also turns into null.
			User user = gson.fromJson(userString, User.class);
			// The default of -1 marks a timestamp that was never set, so only positive values
			// override the user's own lastModified.
			if (getTimeStamp() > 0) {
				user.setLastModified(getTimeStamp());
			}
			return user;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	private String getRegisteredUserString() {
		return secureSharedPreferences.getString(USER_KEY, "");
	}

	public User getTemporaryUser() {
		String userString = getTemporaryUserString();
		// An empty temporary entry parses to null and falls back to the registered user. Unlike
		// getRegisteredUser, parse errors here are not caught.
		User user = gson.fromJson(userString, User.class);
		if (user == null) {
			user = getRegisteredUser();
		}
		return user;
	}

	private String getTemporaryUserString() {
		return secureSharedPreferences.getString(TEMP_USER_KEY, "");
	}

	public void clear() {
		secureSharedPreferences.edit().clear().commit();
	}

	public void setTimeStamp() {
		// Records wall-clock milliseconds, which getRegisteredUser later copies onto the user it
		// returns.
		secureSharedPreferences.edit().putLong(TIMESTAMP_KEY, System.currentTimeMillis()).commit();
	}

	public long getTimeStamp() {
		return secureSharedPreferences.getLong(TIMESTAMP_KEY, -1);
	}

	public void clearTemporaryUser() {
		secureSharedPreferences.edit().remove(TEMP_USER_KEY).commit();
	}

	public void setAcceptedTermsAndConditions(boolean accepted) {
		SharedPreferences.Editor editor = secureSharedPreferences.edit();
		editor.putBoolean(SETTINGS_TC_ACCEPTED, accepted);
		editor.commit();
	}

	public boolean hasShownTermsAndConditions() {
		// Reads the same flag that setAcceptedTermsAndConditions writes, and is false until that
		// method has been called.
		return secureSharedPreferences.getBoolean(SETTINGS_TC_ACCEPTED, false);
	}
}
