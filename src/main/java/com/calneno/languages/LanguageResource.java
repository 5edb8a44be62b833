/*
 * Loads language codes and names from two parallel string-array resources, pairs them by index
 * into Language objects and returns them sorted by display name.
 */
package com.calneno.languages;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguageResource {

    public static List<Language> getLanguages(final Context context) {
        final String[] languageIdentifiers = context.getResources().getStringArray(R.array.languages_codes_list);
        final String[] languageNames = context.getResources().getStringArray(R.array.languages_names_list);
        final List<Language> languages = new ArrayList<>();

        // The length comes from the codes array, so the names array must be at least as long or
        // indexing throws.
        for (int i = 0, languageIdentifiersLength = languageIdentifiers.length; i < languageIdentifiersLength; i++) {
            languages.add(new Language(languageIdentifiers[i], languageNames[i]));
        }

        // The comparison ignores case, so names differing only in case compare equal and keep
        // their resource order, because Collections.sort is stable.
        Collections.sort(languages, new Comparator<Language>() {
            @Override
            public int compare(Language lhs, Language rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        return languages;
    }

}
