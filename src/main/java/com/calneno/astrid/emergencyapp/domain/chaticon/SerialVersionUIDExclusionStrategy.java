/*
 * A Gson exclusion rule that skips any field named serialVersionUID in any class and never skips a
 * whole class.
 */
package com.calneno.astrid.emergencyapp.domain.chaticon;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class SerialVersionUIDExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return (f.getName().equals("serialVersionUID"));
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
