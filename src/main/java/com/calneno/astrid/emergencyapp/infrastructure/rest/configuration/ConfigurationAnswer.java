package com.calneno.astrid.emergencyapp.infrastructure.rest.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the configuration service: a flat list of key/value pairs, keys shaped
 * "<group>-<service>-<attribute>".
 */
public class ConfigurationAnswer {

	@SerializedName("configuration")
	private List<GenericKeyValuePair> configuration;

	public List<GenericKeyValuePair> getConfiguration() {
		return configuration;
	}

	@Override
	public String toString() {
		return "ConfigurationAnswer" + configuration;
	}
}
