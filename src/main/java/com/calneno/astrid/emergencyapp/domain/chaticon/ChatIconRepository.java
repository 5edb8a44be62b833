/*
 * Stores chat icons in shared preferences as a set of JSON strings and reads them back filtered by
 * date window and sorted by index. putChatIcons replaces the whole stored set. getChatIcons
 * decodes each entry, keeps those valid now, and falls back to the defaults when none survive.
 * getChatIconForPath runs that full read on every call and matches on the icon URI. Gson here
 * skips transient fields and any serialVersionUID.
 */
package com.calneno.astrid.emergencyapp.domain.chaticon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChatIconRepository {

    private Gson gson;
    private static final String PREFS_KEY = "chat_icons_repository_key";
    private static final String ICONS_KEY = "chat_icons_token_key";
    /**
     * Orders icons by ascending index. This is needed because the stored set keeps no order.
     */
    private static final Comparator<ChatIcon> CHAT_ICON_COMPARATOR = new Comparator<ChatIcon>() {
        @Override
        public int compare(ChatIcon chatIcon, ChatIcon t1) {
            return ((Integer) chatIcon.getIndex()).compareTo(Integer.valueOf(t1.getIndex()));
        }
    };
    private SharedPreferences preferences;

    public ChatIconRepository(Context context) {
        preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        gson = new GsonBuilder()
                .setExclusionStrategies(new SerialVersionUIDExclusionStrategy())
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .create();
    }

    public List<ChatIcon> getChatIcons() {
        Set<String> defaultIcons = new HashSet<>();
        // A missing key yields the empty default set, so getChatIcons goes straight to the
        // fallback list.
        Set<String> iconsJson = preferences.getStringSet(ICONS_KEY, defaultIcons);
        List<ChatIcon> returnList = new ArrayList<>();
        // The try wraps the whole loop, so one entry that fails to decode ends the loop. Icons
        // added before it are kept, and the rest are skipped.
        try {
            for (String iconJson : iconsJson) {
                ChatIcon chatIcon = gson.fromJson(iconJson, ChatIcon.class);
                if (isValid(chatIcon)) {
                    returnList.add(chatIcon);
                }
            }
        } catch (Exception e) {
            Log.e("ChatIcon", "Issues with icons validation " + e.toString());
        }
        if (returnList.isEmpty()) {
            returnList = getDefaultChatIcons();
        }
        Collections.sort(returnList, CHAT_ICON_COMPARATOR);
        return returnList;
    }

    /**
     * An icon is valid when its from-date is not after now and its to-date is after now. Both
     * dates parse as the start of the day, so an icon from 01/01/2020 to 01/06/2020 is valid on
     * 15/03/2020 but no longer valid at any time on 01/06/2020.
     */
    private boolean isValid(ChatIcon chatIcon) {
        try {
            DateTime now = DateTime.now();
            DateTime validFromDate = DateTime.parse(chatIcon.getValidFromDate(), dtf);
            if(validFromDate.isAfter(now)) {
                return false;
            }
            DateTime validToDate = DateTime.parse(chatIcon.getValidToDate(), dtf);
            return validToDate.isAfter(now);
        } catch(IllegalArgumentException exc) {
            // A date string the formatter rejects with IllegalArgumentException makes the icon
            // count as valid.
            return true;
        }
    }
    private static DateTimeFormatter dtf = DateTimeFormat
            .forPattern("dd/MM/yyyy");

    public void putChatIcons(List<ChatIcon> chatIcons) {
        Set<String> iconsAsJson = new HashSet<>();
        for (ChatIcon icon : chatIcons) {
            iconsAsJson.add(gson.toJson(icon));
        }
        // commit writes synchronously. Because a HashSet is used, icons with identical JSON
        // collapse into one entry.
        preferences.edit().putStringSet(ICONS_KEY, iconsAsJson).commit();
    }

    public List<ChatIcon> getDefaultChatIcons() {
        return DefaultChatIcon.defaultChatIcons();
    }

    public ChatIcon getChatIconForPath(String path) {
        Collection<ChatIcon> chatIcons = Collections2.filter(getChatIcons(), withPath(path));
        // A result is returned only when exactly one icon has the path. Zero matches or duplicate
        // matches give null.
        if (!chatIcons.isEmpty() && chatIcons.size() == 1) {
            return (ChatIcon) chatIcons.toArray()[0];
        }
        return null;
    }

    private Predicate<? super ChatIcon> withPath(final String path) {
        return new Predicate<ChatIcon>() {
            @Override
            public boolean apply(ChatIcon chatIcon) {
                return chatIcon.getIconURI().equals(path);
            }
        };
    }
}
