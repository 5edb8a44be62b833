/*
 * Builds a list of Gender values by pairing, index by index, a string-array resource of machine
 * identifiers with one of human-readable names, keeping resource order.
 */
package com.calneno.gender;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GenderResource {
    public static List<Gender> getGenders(final Context context) {
        final String[] genderMachineArray = context.getResources().getStringArray(R.array.genders_list_machine);
        final String[] genderHumanArray = context.getResources().getStringArray(R.array.genders_list_human);
        final List<Gender> genders = new ArrayList<>();
        // The length comes from the machine array only, so the human array needs at least as many
        // entries or indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0, genderMachineArrayLength = genderMachineArray.length; i < genderMachineArrayLength; i++) {
            genders.add(new Gender(genderMachineArray[i], genderHumanArray[i]));
        }
        return genders;
    }


}
