package com.calneno.astrid.emergencyapp.infrastructure.rest.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * One configuration entry, {"key":K,"value":V}. The unquoted getters drop one pair of surrounding
 * double quotes, e.g. "\"police\"" gives "police".
 */
public class GenericKeyValuePair {

	@SerializedName("key")
	private String key;

	@SerializedName("value")
	private String value;

	public String getKey() {
		return key;
	}

	public String getUnquotedKey() {
		return unquote(key);
	}

	public String getUnquotedValue() {
		return unquote(value);
	}

	private static String unquote(String text) {
		if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
