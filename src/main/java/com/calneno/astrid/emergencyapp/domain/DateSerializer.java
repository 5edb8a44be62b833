/*
 * Converts Joda LocalDate to and from a three-element JSON array of year, month and day.
 * UserRepository registers it with Gson so that LocalDate fields of stored users round-trip in
 * this form.
 */
package com.calneno.astrid.emergencyapp.domain;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

public class DateSerializer implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {
    @Override
    public LocalDate deserialize(JsonElement jsonElement, Type type,   JsonDeserializationContext context) throws
            JsonParseException {
        // Any element that is not an array, such as a string, an object or JSON null, yields null
        // instead of an error. An array with fewer than three items throws from get, and an
        // out-of-range month or day is rejected by the LocalDate constructor.
        if(jsonElement.isJsonArray()) {
            final JsonArray jsonArray = jsonElement.getAsJsonArray();
            final int year = jsonArray.get(0).getAsInt();
            final int month = jsonArray.get(1).getAsInt();
            final int day = jsonArray.get(2).getAsInt();
            return new LocalDate(year, month, day);
        }
        return null;

    }

    @Override
    public JsonElement serialize(LocalDate localDate, Type type, JsonSerializationContext context) {
        if (localDate != null) {
            JsonArray jsonArray = new JsonArray();
            // Writes the items in the same year, month, day order that deserialize reads back by
            // index.
            jsonArray.add(new JsonPrimitive(localDate.getYearOfEra()));
            jsonArray.add(new JsonPrimitive(localDate.getMonthOfYear()));
            jsonArray.add(new JsonPrimitive(localDate.getDayOfMonth()));
            return jsonArray;
        }
        return null;
    }
}
