package com.calneno.astrid.emergencyapp.domain.call;

import com.calneno.astrid.emergencyapp.domain.ConfigurationElement;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a call option from the config file.
 * An call option is defined as either:
 * - a number that needs to be called
 * - an URL that needs to be opened
 * - an email address to be captured
 * The type is either Tel, WWW or MailTo and the call action parameter is the number/url to be used.
 * A call option without a tel:, www: or mailto: prefix is on the main page; a prefixed one is not.
 */

public class CallOption extends ConfigurationElement {
    /**
     * Derived from callNumber by populateTypeAndParameter; the three getters below recompute them
     * while this is null.
     */
    private String callActionParameter;
    private CallOptionType type;
    private boolean mainPage = true;
    @SerializedName("callnumber")
    private String callNumber;
    @SerializedName("eventcode")
    private String eventCode;
    @SerializedName("eventtext")
    private String eventText;

    public CallOption(String lastModifiedDate, String validFromDate, String validToDate, String callNumber, int index, String eventCode,
                      String descriptionNL, String descriptionDE, String descriptionFR, String descriptionEN, String iconURI, String eventText) {
        super(lastModifiedDate, validFromDate, validToDate, index, descriptionNL, descriptionDE, descriptionFR, descriptionEN, iconURI);

        this.callNumber = callNumber;
        this.eventCode = eventCode;
        this.eventText = eventText;
        populateTypeAndParameter();
    }

    /**
     * Determines the Type and sets the call action parameter.
     * The callNumber may start with tel: www: or mailto:
     */
    private void populateTypeAndParameter() {
        // Defaults: a null or unprefixed number is a Tel option on the main page, and the raw
        // callNumber is the parameter.
        this.type = CallOptionType.Tel;
        this.callActionParameter = callNumber;
        this.mainPage = true;
        if (callNumber != null) {
            if (callNumber.startsWith("tel:")) {
                this.type = CallOptionType.Tel;
                // "tel:" is 4 characters, so "tel:101" gives parameter "101" and moves the option
                // off the main page.
                this.callActionParameter = this.callNumber.substring(4);
                this.mainPage = false;
            } else if (callNumber.startsWith("www:")) {
                this.type = CallOptionType.WWW;
                this.callActionParameter = this.callNumber.substring(4);
                this.mainPage = false;
            } else if (callNumber.startsWith("mailto:")) {
                this.type = CallOptionType.MailTo;
                // "mailto:" is 7 characters, so only the address after the prefix is kept.
                this.callActionParameter = this.callNumber.substring(7);
                this.mainPage = false;
            }
        }
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getEventCode() {
        return eventCode;
    }

    @Override
    public boolean isStalkingService(){
        Utilities.LogInfo("STALKING", "CallNumber "+ callNumber +" EventCode "+eventCode);
        return eventCode != null && eventCode.toLowerCase().equals("pol") && !isValid();//An invalid call option with event code "pol" is the stalking option.
    }

    public String getEventText() {
        return eventText;
    }

    public CallOptionType getType() {
        // An instance filled by Gson skips the constructor, so the derived fields start unset and
        // are computed here. With a null callNumber the parameter stays null and this runs on
        // every call.
        if (callActionParameter == null) {
            populateTypeAndParameter();
        }
        return type;
    }

    public String getCallActionParameter() {
        if (callActionParameter == null) {
            populateTypeAndParameter();
        }
        return callActionParameter;
    }

    @Override
    public boolean equals(Object other) {
        // Compares every non-transient field, including inherited and derived ones. An instance
        // whose derived fields are still unset can differ from one that has computed them.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public boolean isDefaultOption() {
        // False for a null or empty icon URI. True when it starts with the "local_id_" prefix used
        // by every DefaultCallOption entry.
        return StringUtils.isEmpty(iconURI) ? false : iconURI.startsWith(DefaultCallOption.LOCAL_ICON_URI_PREFIX);
    }

    public boolean isOnMainPage() {
        if (callActionParameter == null) {
            populateTypeAndParameter();
        }
        return mainPage;
    }

    @Override
    public boolean isValid() {
        // Beyond the base check, a valid option needs both an event code and an event text.
        return super.isValid() && eventCode != null && eventText != null;
    }

}
