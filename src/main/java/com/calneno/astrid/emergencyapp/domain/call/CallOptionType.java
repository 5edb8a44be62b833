package com.calneno.astrid.emergencyapp.domain.call;

/**
 * Type of call options
 */
public enum CallOptionType {
    /**
     * Also the type used for a null or unprefixed call number.
     */
    Tel,  //phone call to a number
    WWW,  //link to an url
    MailTo  //email captured
}
