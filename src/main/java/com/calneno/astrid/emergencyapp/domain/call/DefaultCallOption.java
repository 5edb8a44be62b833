/*
 * Builds fixed CallOption constants and hands them out as ready-made lists: a production list of
 * four options and an acceptance list of eight. No call number here has a tel:, www: or mailto:
 * prefix, so CallOption parses each as a Tel option shown on the main page, with the number itself
 * as call action parameter; for example "101" gives type Tel and parameter "101".
 */
package com.calneno.astrid.emergencyapp.domain.call;

import java.util.ArrayList;

/**
 * Default CallOptions list.
 */
public class DefaultCallOption {

    /**
     * Every constant below builds its icon URI from this prefix, so CallOption.isDefaultOption
     * returns true for each of them, while an empty icon URI or any other prefix gives false.
     */
    public static final String LOCAL_ICON_URI_PREFIX = "local_id_";

    /**
     * Argument order: last modified date, valid from date, valid to date, call number, index, event
     * code, descriptions NL, DE, FR, EN, icon URI, event text.
     */
    private static final CallOption POLICE = new CallOption("", "", "", "101", 1, "Politie", "Politie", "Polizei", "Police", "Police", LOCAL_ICON_URI_PREFIX+"police","Politie");
    /**
     * PANIC and ACC_PANIC are the only constants with event code "pol" and a valid-to date;
     * CallOption.isStalkingService reports true for such an option only when its isValid() check
     * fails.
     */
    public static final CallOption PANIC = new CallOption("", "", "11/11/2021", "101", 1, "pol", "Politie", "Polizei", "Police", "Police", LOCAL_ICON_URI_PREFIX+"panicpolice","<yellow> Stalking Alarm");
    private static final CallOption AMBULANCE = new CallOption("", "", "", "100", 2, "Ambulance", "Ambulance", "Krankenwagen", "Ambulance", "Ambulance", LOCAL_ICON_URI_PREFIX+"ambulance","Ambulance");
    private static final CallOption FIRE = new CallOption("", "", "", "100", 3, "brandweer", "Brandweer", "Feuer", "Feu", "Fire", LOCAL_ICON_URI_PREFIX+"fire","Brandweer");

    /**
     * The acceptance options reuse the production icons and event texts but have their own numbers
     * and indexes.
     */
    private static final CallOption ACC_ATB = new CallOption("", "", "", "020000001", 1, "Politie", "ATB", "ATB", "ATB", "ATB", LOCAL_ICON_URI_PREFIX+"police","Politie");
    private static final CallOption ACC_AVP = new CallOption("", "", "", "020000002", 2, "Politie", "AVP", "AVP", "AVP", "AVP", LOCAL_ICON_URI_PREFIX+"police","Politie");
    private static final CallOption ACC_NACAATB = new CallOption("", "", "", "020000003", 3, "Ambulance", "Naca ATB", "Naca ATB", "Naca ATB", "Naca ATB", LOCAL_ICON_URI_PREFIX+"ambulance","Ambulance");
    private static final CallOption ACC_NACAAVP = new CallOption("", "", "", "020000004", 4, "Ambulance", "Naca AVP", "Naca AVP", "Naca AVP", "Naca AVP", LOCAL_ICON_URI_PREFIX+"ambulance","Ambulance");
    private static final CallOption ACC_TRGAST = new CallOption("", "", "", "020000005", 5, "brandweer", "TRGAST", "TRGAST", "TRGAST", "TRGAST", LOCAL_ICON_URI_PREFIX+"fire","Brandweer");
    private static final CallOption ACC_TRGVBR = new CallOption("", "", "", "020000006", 6, "brandweer", "TRGVBR", "TRGVBR", "TRGVBR", "TRGVBR", LOCAL_ICON_URI_PREFIX+"fire","Brandweer");
    private static final CallOption ACC_TRGNAM = new CallOption("", "", "", "020000007", 7, "brandweer", "TRGNAM", "TRGNAM", "TRGNAM", "TRGNAM", LOCAL_ICON_URI_PREFIX+"fire","Brandweer");
    public static final CallOption ACC_PANIC = new CallOption("", "", "11/11/2021", "020000002", 8, "pol", "Politie", "Polizei", "Police", "Police", LOCAL_ICON_URI_PREFIX+"panicpolice","<yellow> Stalking Alarm");

    /**
     * Each call builds a new list, but its elements are the shared static instances; PANIC comes
     * last although it has index 1 like POLICE.
     */
    public static ArrayList<CallOption> defaultProductionCallOptions() {
        ArrayList<CallOption> callOptions = new ArrayList<CallOption>();
        callOptions.add(POLICE);
        callOptions.add(AMBULANCE);
        callOptions.add(FIRE);
        callOptions.add(PANIC);
        return callOptions;
    }

    /**
     * The default call options
     *
     * @return an arraylist of CallOption
     */
    public static ArrayList<CallOption> defaultCallOptions() {
        // Delegates to the production list, not the acceptance one.
        return defaultProductionCallOptions();
    }

    /**
     * Returns the same PANIC instance that the production list holds.
     */
    public static CallOption PanicCallOption() {
        return PANIC;
    }

    /**
     * Same pattern as the production list: a fresh list of the shared ACC_ constants, in index
     * order 1 to 8.
     */
    public static ArrayList<CallOption> defaultAcceptanceCallOptions() {

        ArrayList<CallOption> callOptions = new ArrayList<CallOption>();

        callOptions.add(ACC_ATB);
        callOptions.add(ACC_AVP);
        callOptions.add(ACC_NACAATB);
        callOptions.add(ACC_NACAAVP);
        callOptions.add(ACC_TRGAST);
        callOptions.add(ACC_TRGVBR);
        callOptions.add(ACC_TRGNAM);
        callOptions.add(ACC_PANIC);
        return callOptions;
    }

}
