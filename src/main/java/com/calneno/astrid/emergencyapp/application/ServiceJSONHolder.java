/*
 * Pairs an identifier string with a Gson JsonObject that already holds that identifier under the
 * "identifier" key; the getter hands out that same object, so callers can add properties to it.
 */
package com.calneno.astrid.emergencyapp.application;

import com.google.gson.JsonObject;

import org.json.JSONException;

class ServiceJSONHolder {
    private String identifier;
    private JsonObject jsonObject;

    public ServiceJSONHolder(String identifier) throws JSONException {
        this.identifier = identifier;
        jsonObject = new JsonObject();
        jsonObject.addProperty("identifier", identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }
}
