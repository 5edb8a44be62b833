/*
 * Builds the request body that updates an existing session with a new device location. The five
 * location values go into an array under the context key, and build adds the session id as a
 * separate top-level property beside it rather than inside the array.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import android.location.Location;

import com.calneno.astrid.emergencyapp.LocationHelper;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestArgumentsMapBuilder;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestRequestParameterKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SetSessionRestArgumentsMapBuilder extends RestArgumentsMapBuilder {

	static final String KEY_LOCATION_LAT = "Location.Latitude";
	static final String KEY_LOCATION_LONG = "Location.Longitude";
	static final String KEY_LOCATION_RADIUS = "Location.Radius";
	/**
	 * The source value goes under Location.Source here, while the create builder sends it under
	 * Location.Type.
	 */
	static final String KEY_LOCATION_SOURCE = "Location.Source";
	static final String KEY_LOCATION_TIMESTAMP = "Location.Timestamp";
	static final String KEY_SESSION_ID = "sessionID";

	private Location location;
	private String sessionID;

	public static SetSessionRestArgumentsMapBuilder builder() {
		return new SetSessionRestArgumentsMapBuilder();
	}

	protected SetSessionRestArgumentsMapBuilder() {}

	public JsonObject build() {
		JsonObject jsonObject = super.build();
		jsonObject.add(RestRequestParameterKey.KEY_CONTEXT, arguments());
		jsonObject.addProperty(KEY_SESSION_ID, sessionID);
		return jsonObject;
	}

	/**
	 * Every location key is always added, and location is passed to LocationHelper unchecked,
	 * unlike the create builder, which omits these keys when location is null.
	 */
	private JsonArray arguments() {
		JsonArray jsonArray = new JsonArray();

		jsonArray.add(keyValPair(KEY_LOCATION_LAT, LocationHelper.getFormattedLatitude(location)));
		jsonArray.add(keyValPair(KEY_LOCATION_LONG, LocationHelper.getFormattedLongitude(location)));
		jsonArray.add(keyValPair(KEY_LOCATION_RADIUS, LocationHelper.getFormattedAccuracy(location)));
		jsonArray.add(keyValPair(KEY_LOCATION_SOURCE, LocationHelper.getLocationType(location)));
		jsonArray.add(keyValPair(KEY_LOCATION_TIMESTAMP, LocationHelper.getLocationTime(location)));

		return jsonArray;
	}

	/**
	 * The return type is the base builder, so calls chained after this one see only
	 * RestArgumentsMapBuilder methods such as withSessionID.
	 */
	public RestArgumentsMapBuilder withLocation(Location location) {
		this.location = location;
		return this;
	}

	/**
	 * Stores the id that build reads; if it is never set, build adds the sessionID property as
	 * null.
	 */
	@Override
	public RestArgumentsMapBuilder withSessionID(String sessionID) {
		this.sessionID = sessionID;
		return this;
	}
}
