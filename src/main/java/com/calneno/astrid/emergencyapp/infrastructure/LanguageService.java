/*
 * Lists the available languages and finds the one matching the app's current locale. Lookups
 * reload the full list each time and return null when no language matches.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.content.Context;

import com.calneno.languages.Language;
import com.calneno.languages.LanguageResource;

import java.util.List;

public class LanguageService {

    private Context context;

    public LanguageService(Context context) {
        this.context = context;
    }

    public List<Language> getLanguages() {
        return LanguageResource.getLanguages(context);
    }

    public Language getAppLanguage() {
        // Takes the language part of the configuration locale, e.g. "nl" for a Dutch locale, and
        // looks it up.
        String languageCode = context.getResources().getConfiguration().locale.getLanguage();
        return getLanguage(languageCode);
    }

    /**
     * Linear scan with a case-insensitive code comparison: "NL" matches a language coded "nl". The
     * first match is returned, and null if nothing matches.
     */
    private Language getLanguage(String code) {
        List<Language> languages = getLanguages();

        for (int i = 0; i < languages.size(); i++) {
            Language language = languages.get(i);

            if (language.getCode().equalsIgnoreCase(code))
                return language;
        }

        return null;
    }

}
