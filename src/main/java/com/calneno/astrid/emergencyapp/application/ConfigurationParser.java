/*
 * Groups flat key/value configuration entries into one JSON object per service identifier, then
 * lets Gson map each object onto the requested model class. Keys are split on hyphens: the second
 * part picks the service and the third part the attribute.
 */
package com.calneno.astrid.emergencyapp.application;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.configuration.GenericKeyValuePair;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ConfigurationParser {

    public List parseConfiguration(List<GenericKeyValuePair> configurationList, Class<?> modelLayerClass) {
        ArrayList<ServiceJSONHolder> serviceJSONHolders = new ArrayList<>();
        // For a key "a-b-c" with value "v", the holder for "b" gains property "c" = "v". A key
        // with fewer than three parts throws ArrayIndexOutOfBoundsException, which the
        // JSONException catch does not stop.
        for (GenericKeyValuePair genericKeyValuePair : configurationList) {
            try {
                ServiceJSONHolder serviceJSONHolder = getService(serviceJSONHolders, getServiceIdentifier(genericKeyValuePair.getUnquotedKey()));
                // Values are added as JSON strings, and Gson converts them to the field types of
                // the model class. A repeated attribute for the same service overwrites the
                // earlier value.
                serviceJSONHolder.getJsonObject().addProperty(getAttributeName(genericKeyValuePair.getUnquotedKey()), genericKeyValuePair.getUnquotedValue());
            } catch (JSONException e) {
                Utilities.LogError("Astrid", "configuration parser", e);
            }
        }
        return convertJSONHolders(serviceJSONHolders, modelLayerClass);
    }

    private List convertJSONHolders(List<ServiceJSONHolder> serviceJSONHolders, Class<?> modelLayerClass) {
        List result = new ArrayList(serviceJSONHolders.size());
        for (ServiceJSONHolder serviceJSONHolder : serviceJSONHolders) {
            JsonObject jsonObject = serviceJSONHolder.getJsonObject();
            result.add(new Gson().fromJson(jsonObject, modelLayerClass));
        }
        return result;
    }

    private String getAttributeName(String key) {
        return key.split("-")[2];
    }

    /**
     * A linear lookup creates and appends a holder the first time an identifier appears, so the
     * result order follows each identifier's first appearance.
     */
    private ServiceJSONHolder getService(List<ServiceJSONHolder> serviceJSONHolders, String serviceIdentifier) throws JSONException {
        for (ServiceJSONHolder serviceJSONHolder : serviceJSONHolders) {
            if (serviceJSONHolder.getIdentifier().equals(serviceIdentifier))
                return serviceJSONHolder;
        }
        ServiceJSONHolder serviceJSONHolder = new ServiceJSONHolder(serviceIdentifier);
        serviceJSONHolders.add(serviceJSONHolder);
        return serviceJSONHolder;
    }

    public String getServiceIdentifier(String configurationKey) {
        return configurationKey.split("-")[1];
    }
}
