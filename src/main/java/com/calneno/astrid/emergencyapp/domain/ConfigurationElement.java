/*
 * Holds one configuration entry that Gson fills from JSON keys such as "validfrom" and
 * "descriptionnl". Each entry has an order index, an icon reference, four language descriptions
 * and a validity window stored as text. updateTranslatedDescription picks one description by
 * locale and caches it for the no-argument getDescription(). getDescription(Locale) makes the same
 * choice without caching it. isValid parses the window's dates only when it is called and compares
 * them with the current time.
 */
package com.calneno.astrid.emergencyapp.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ConfigurationElement {

    @SerializedName("lastmodified")
    protected String  lastModifiedDate;

    @SerializedName("validfrom")
    protected String  validFromDate;

    @SerializedName("validto")
    protected String  validToDate;

    @SerializedName("order")
    protected int     index;

    @SerializedName("descriptionnl")
    protected String  descriptionNL;

    @SerializedName("descriptionde")
    protected String  descriptionDE;

    @SerializedName("descriptionfr")
    protected String  descriptionFR;

    @SerializedName("descriptionen")
    protected String  descriptionEN;

    /**
     * Gson skips transient fields, so this stays null until updateTranslatedDescription runs, both
     * for new instances and for deserialized ones.
     */
    protected transient String translatedDescription;

    @SerializedName("icon")
    protected String  iconURI;

    /**
     * Stores every value as given, with no parsing or checks; the date strings are first read in
     * isValid.
     */
    public ConfigurationElement(String lastModifiedDate, String validFromDate, String validToDate,
                                int index, String descriptionNL, String descriptionDE,
                                String descriptionFR, String descriptionEN, String iconURI) {

        this.lastModifiedDate = lastModifiedDate;
        this.validFromDate = validFromDate;
        this.validToDate = validToDate;
        this.index = index;
        this.descriptionNL = descriptionNL;
        this.descriptionDE = descriptionDE;
        this.descriptionFR = descriptionFR;
        this.descriptionEN = descriptionEN;
        this.iconURI = iconURI;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getValidFromDate() {
        return validFromDate;
    }

    public String getValidToDate() {
        return validToDate;
    }

    public int getIndex() {
        return index;
    }

    public String getIconURI() {
        return iconURI;
    }

    public String getDescriptionNL() {
        return descriptionNL;
    }

    public String getDescriptionDE() {
        return descriptionDE;
    }

    public String getDescriptionFR() {
        return descriptionFR;
    }

    public String getDescriptionEN() {
        return descriptionEN;
    }

    /**
     * Returns the value cached by the last updateTranslatedDescription call, or null if that
     * method has not been called on this instance.
     */
    public String getDescription() {
        return translatedDescription;
    }

    public boolean isStalkingService() {
        return false;
    }

    /**
     * Only the language code is compared, so the region is ignored: "fr_BE" yields "fr" and picks
     * the French text. Any other language, such as "es", falls back to English.
     */
    public void updateTranslatedDescription(Locale locale) {
        String language = locale.getLanguage();
        if (language.equals("nl")) {
            translatedDescription = descriptionNL;
        } else if (language.equals("fr")) {
            translatedDescription = descriptionFR;
        } else if (language.equals("de")) {
            translatedDescription = descriptionDE;
        } else {
            translatedDescription = descriptionEN;
        }
    }

    /**
     * Uses the same language rules as updateTranslatedDescription but returns the text directly
     * and leaves the cached field unchanged.
     */
    public String getDescription(Locale locale) {
        if (locale.getLanguage().equals("nl")) {
            return descriptionNL;
        } else if (locale.getLanguage().equals("fr")) {
            return descriptionFR;
        } else if (locale.getLanguage().equals("de")) {
            return descriptionDE;
        } else {
            return descriptionEN;
        }
    }

    /**
     * Both strings are read as day/month/four-digit-year, which gives midnight of that day in the
     * default time zone. A validFrom of today counts as started from midnight onward. A validTo of
     * today already counts as past once that midnight has gone by, so validity ends at the start
     * of the validTo day.
     */
    public boolean isValid() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");

        DateTime validFromDateTime = null;
        // Any parse failure, from a malformed, empty or missing string, is swallowed and leaves
        // the value null.
        try{validFromDateTime = DateTime.parse(validFromDate, formatter);}catch (Exception e){}
        DateTime validToDateTime = null;
        try{validToDateTime = DateTime.parse(validToDate, formatter);}catch (Exception e){}
		/*
		A date that cannot be parsed does not restrict validity.
		*/
        boolean validAfter = (validFromDateTime == null || !validFromDateTime.isAfter(DateTime.now()));
        boolean validBefore = (validToDateTime == null || !validToDateTime.isBefore(DateTime.now()));

        return validAfter && validBefore;
    }
}
