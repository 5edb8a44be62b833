package com.calneno.astrid.emergencyapp.domain.call;

import android.content.Context;
import android.content.SharedPreferences;

import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.chaticon.SerialVersionUIDExclusionStrategy;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Repository for the CallOptions; maintains the last known list of CallOptions locally as a set of strings in the shared preferences (encoded as json representations of the object)
 * Returns this last known set on the #getCallOptions() method, it will be empty if it was never set.
 * <p/>
 * New callOptions are passed to the #updateCallOptions() method, and are stored locally for future use.
 */
public class CallOptionRepository {

    /**
     * Name of the private preferences file.
     */
    private static final String PREFS_KEY = "call_options_repository_key";
    /**
     * Key of the JSON string set inside that file.
     */
    private static final String SERVICES_KEY = "call_options_token_key";

    private SharedPreferences preferences;
    private Gson gson;

    public CallOptionRepository(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // excludeFieldsWithModifiers replaces Gson's default of skipping transient and static
        // fields, so only transient fields are skipped by modifier here.
        this.gson = new GsonBuilder().setExclusionStrategies(new SerialVersionUIDExclusionStrategy()).excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
    }

    /**
     * Last known list of CallOptions; for deaf users, options whose event text starts with "hide_deaf_" or is missing are left out.
     */
    public ArrayList<CallOption> getCallOptions() {
        // The stored set is unordered, so the list does not keep the order given to
        // updateCallOptions. It is empty if nothing was ever stored.
        Set<String> set = preferences.getStringSet(SERVICES_KEY, new HashSet<>());
        User user = BeanProvider.beanProvider().userService().getUser();
        ArrayList<CallOption> callOptions = new ArrayList<>();
        for (String item : set) {
            CallOption callOption = gson.fromJson(item, CallOption.class);
            if (user.getDeafValue()) {
                // For deaf users, options with a null event text are dropped. The "hide_deaf_"
                // prefix is matched case-insensitively.
                if (callOption.getEventText() != null && !(callOption.getEventText().toLowerCase().startsWith("hide_deaf_"))) {
                    callOptions.add(callOption);
                }
            } else {
                callOptions.add(callOption);
            }
        }
        return callOptions;
    }

    /**
     * Update the repository with the new callOptions
     *
     * @param newCallOptions the new list of CallOptions
     * @return true if the stored callOptions have been updated, false otherwise
     */
    public boolean updateCallOptions(List<CallOption> newCallOptions) {
        Set<String> set = new HashSet<>();
        for (CallOption callOption : newCallOptions) {
            set.add(gson.toJson(callOption));
        }
        // Equal JSON strings mean nothing is written and false is returned. Duplicate options in
        // the input collapse into one entry.
        if (!set.equals(preferences.getStringSet(SERVICES_KEY, new HashSet<>()))) {
            // commit writes synchronously. A freshly built set is stored, never the one read from
            // preferences.
            preferences.edit().putStringSet(SERVICES_KEY, set).commit();
            return true;
        }
        return false;
    }

    public ArrayList<CallOption> getDefaultCallOptions() {
        return DefaultCallOption.defaultCallOptions();
    }
}
