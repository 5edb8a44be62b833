/*
 * Builds the JSON request body for a session call from a user profile, a call option, an optional
 * device location and app details. Callers set state through the chained with-methods and then
 * call build, which takes the parent's object and adds the argument array under the context key.
 * The arguments method reads every field only at that point, so user and callOption must be set
 * first. Each entry is a key-value pair from keyValPair, added in a fixed order; absent optional
 * parts are sent as empty strings or, for location, left out.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import android.location.Location;

import com.calneno.astrid.emergencyapp.LocationHelper;
import com.calneno.astrid.emergencyapp.application.DateTimeUtil;
import com.calneno.astrid.emergencyapp.domain.Address;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestArgumentsMapBuilder;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestRequestParameterKey;
import com.calneno.countries.Country;
import com.calneno.gender.Gender;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class CreateSessionRestArgumentsMapBuilder extends RestArgumentsMapBuilder {

	/**
	 * Value sent under the action key once withDefaultAction is called; until then the action
	 * field stays null.
	 */
	static final String DEFAULT_ACTION = "call";

	/**
	 * Wire keys for the context entries: the MSD. prefix groups profile fields, Location. the
	 * position fields and App. the client details.
	 */
	static final String KEY_FIRST_NAME = "MSD.FirstName";
	static final String KEY_LAST_NAME = "MSD.LastName";
	static final String KEY_MIDDLE_NAME = "MSD.MiddleName";
	static final String KEY_GENDER = "MSD.Gender";
	static final String KEY_DATE_OF_BIRTH = "MSD.DateOfBirth";
	static final String KEY_ICE1 = "MSD.ICE1";
	static final String KEY_ICE2 = "MSD.ICE2";
	static final String KEY_ICE3 = "MSD.ICE3";
	static final String KEY_STREET = "MSD.Street";
	static final String KEY_NUMBER = "MSD.Number";
	static final String KEY_BOX = "MSD.Box";
	static final String KEY_CITY = "MSD.City";
	static final String KEY_POSTAL_CODE = "MSD.PostalCode";
	static final String KEY_COUNTRY = "MSD.Country";
	static final String KEY_EVENT_TYPE_CODE = "EventTypeCode";
	static final String KEY_EVENT_TYPE_TEXT = "EventTypeText";
	static final String KEY_CALL_ICON_TEL = "CallIconTel";
	static final String KEY_CALL_ICON_NAME = "CallIconName";
	static final String KEY_FREE_INFO = "MSD.FreeInfo";
	static final String KEY_DEAF = "MSD.DeafPerson";
	static final String KEY_PREFERRED_LANGUAGE = "MSD.PreferredLanguage";
	static final String KEY_LAST_MODIFIED = "MSD.LastModified";
	static final String KEY_PHONE_NUMBER = "MSD.PhoneNumber";
	static final String KEY_LOCATION_LAT = "Location.Latitude";
	static final String KEY_LOCATION_LONG = "Location.Longitude";
	static final String KEY_LOCATION_RADIUS = "Location.Radius";
	static final String KEY_LOCATION_SOURCE = "Location.Type";
	static final String KEY_LOCATION_TIMESTAMP = "Location.Timestamp";
	static final String KEY_APP_OS = "App.OS";
	static final String KEY_APP_VERSION = "App.Version";
	static final String KEY_ACTION = "action";

	private User user;
	private String operatingSystem;
	private String appVersion;
	private String action;
	private Location location;
	private CallOption callOption;
	/**
	 * When true, arguments adds the event type code and text from the call option; nothing in this
	 * class sets it to false, so only a subclass can change it.
	 */
	protected boolean isDirectCall = true;
	/**
	 * Fixed at construction, it selects the user's second phone number instead of the first for
	 * the phone number entry.
	 */
	protected boolean useSecondSim;

	protected CreateSessionRestArgumentsMapBuilder(boolean useSecondSim) {
		this.useSecondSim = useSecondSim;
	}

	public JsonObject build() {
		JsonObject jsonObject = super.build();
		// The context entry holds the key-value array; any other members of the object come from
		// super.build().
		jsonObject.add(RestRequestParameterKey.KEY_CONTEXT, arguments());
		return jsonObject;
	}

	/**
	 * A NullPointerException follows if user, callOption, the ICE contact list, the preferred
	 * language or the selected phone number is null, since each is dereferenced without a check.
	 */
	protected JsonArray arguments() {
		JsonArray jsonArray = new JsonArray();

		jsonArray.add(keyValPair(KEY_FIRST_NAME, user.getFirstName()));
		jsonArray.add(keyValPair(KEY_LAST_NAME, user.getLastName()));
		// The middle name is always sent as an empty string.
		jsonArray.add(keyValPair(KEY_MIDDLE_NAME, ""));
		Gender gender = user.getGender();
		jsonArray.add(keyValPair(KEY_GENDER, gender != null ? gender.getName() : ""));
		jsonArray.add(keyValPair(KEY_DATE_OF_BIRTH, DateTimeUtil.formatLocalDate(user.getBirthDate())));

		// There are three fixed ICE slots: contacts past the third are ignored and missing slots
		// are sent empty. With two contacts, ICE1 and ICE2 carry them and ICE3 is an empty string.
		List<ICEContact> iceContacts = user.getIceContacts();
		if (iceContacts.size() > 0) {
			jsonArray.add(keyValPair(KEY_ICE1, parseICEContact(iceContacts.get(0))));
		} else {
			jsonArray.add(keyValPair(KEY_ICE1, ""));
		}
		if (iceContacts.size() > 1) {
			jsonArray.add(keyValPair(KEY_ICE2, parseICEContact(iceContacts.get(1))));
		} else {
			jsonArray.add(keyValPair(KEY_ICE2, ""));
		}
		if (iceContacts.size() > 2) {
			jsonArray.add(keyValPair(KEY_ICE3, parseICEContact(iceContacts.get(2))));
		} else {
			jsonArray.add(keyValPair(KEY_ICE3, ""));
		}

		Address address = user.getAddress();
		// A null address is replaced by a default Address, so every address key is still sent,
		// with whatever its getters return.
		if (address == null) {
			address = new Address();
		}

		jsonArray.add(keyValPair(KEY_STREET, address.getStreet()));
		jsonArray.add(keyValPair(KEY_NUMBER, address.getNumber()));
		jsonArray.add(keyValPair(KEY_BOX, address.getBox()));
		jsonArray.add(keyValPair(KEY_CITY, address.getCity()));
		jsonArray.add(keyValPair(KEY_POSTAL_CODE, address.getPostalCode()));
		Country country = address.getCountry();
		jsonArray.add(keyValPair(KEY_COUNTRY, country != null ? country.getName() : ""));

		// Event type entries are sent only for a direct call; the call number below is sent in
		// both cases.
		if (isDirectCall) {
			jsonArray.add(keyValPair(KEY_EVENT_TYPE_CODE, callOption.getEventCode()));
			jsonArray.add(keyValPair(KEY_EVENT_TYPE_TEXT, callOption.getEventText()));
		}

		jsonArray.add(keyValPair(KEY_CALL_ICON_TEL, callOption.getCallNumber()));

		jsonArray.add(keyValPair(KEY_FREE_INFO, user.getUserComment()));
		jsonArray.add(keyValPair(KEY_DEAF, user.getFormattedDeafValue()));
		jsonArray.add(keyValPair(KEY_PREFERRED_LANGUAGE, user.getPreferredLanguage().getCode()));
		// The long last-modified value is turned into text by the parent's
		// longToLocalDateTimeString.
		jsonArray.add(keyValPair(KEY_LAST_MODIFIED, longToLocalDateTimeString(user.getLastModified())));

		if (useSecondSim) {
			jsonArray.add(keyValPair(KEY_PHONE_NUMBER, user.getPhoneNumber2().getFormattedNumber()));
		} else {
			jsonArray.add(keyValPair(KEY_PHONE_NUMBER, user.getPhoneNumber().getFormattedNumber()));
		}

		// Without a location, the five location keys are left out entirely rather than sent empty.
		if (location != null) {
			jsonArray.add(keyValPair(KEY_LOCATION_LAT, LocationHelper.getFormattedLatitude(location)));
			jsonArray.add(keyValPair(KEY_LOCATION_LONG, LocationHelper.getFormattedLongitude(location)));
			jsonArray.add(keyValPair(KEY_LOCATION_RADIUS, LocationHelper.getFormattedAccuracy(location)));
			jsonArray.add(keyValPair(KEY_LOCATION_TIMESTAMP, LocationHelper.getLocationTime(location)));
			jsonArray.add(keyValPair(KEY_LOCATION_SOURCE, LocationHelper.getLocationType(location)));
		}

		jsonArray.add(keyValPair(KEY_APP_OS, operatingSystem));
		jsonArray.add(keyValPair(KEY_APP_VERSION, appVersion));
		jsonArray.add(keyValPair(KEY_ACTION, action));

		return jsonArray;
	}

	public CreateSessionRestArgumentsMapBuilder withLocation(Location location) {
		this.location = location;
		return this;
	}

	public CreateSessionRestArgumentsMapBuilder withUser(User user) {
		this.user = user;
		return this;
	}

	public CreateSessionRestArgumentsMapBuilder withCallOption(CallOption callOption) {
		this.callOption = callOption;
		return this;
	}

	public CreateSessionRestArgumentsMapBuilder withCurrentOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
		return this;
	}

	public CreateSessionRestArgumentsMapBuilder withCurrentAppVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	/**
	 * Sets action to "call"; without this call the action entry carries null.
	 */
	public CreateSessionRestArgumentsMapBuilder withDefaultAction() {
		this.action = DEFAULT_ACTION;
		return this;
	}

	/**
	 * Gives first name, a space, last name, then the formatted number in parentheses with no space
	 * before it; First, Last and 0123 give "First Last(0123)".
	 */
	static String parseICEContact(ICEContact iceContact) {
		String name = iceContact.getFirstName() + " " + iceContact.getLastName();
		return name + '(' + iceContact.getPhoneNumber().getFormattedNumber() + ')';
	}
}
